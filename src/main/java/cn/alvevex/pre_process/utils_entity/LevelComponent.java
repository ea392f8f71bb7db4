/*
 * Holds one paragraph with its hierarchy level, text and optional metadata string.
 */
package cn.alvevex.pre_process.utils_entity;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class LevelComponent {
    private int level;
    private String content;
    private String metaContent;
}
