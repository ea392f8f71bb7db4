/*
 * Holds an older tree node form: id, level, content, meta content, parent id and child ids. Every
 * hand-written constructor starts parentId at -1 with an empty child list; the no-argument one
 * also uses empty strings and level Integer.MAX_VALUE.
 */
package cn.alvevex.pre_process.utils_entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@ToString
@EqualsAndHashCode
@Data
@AllArgsConstructor
public class OldNode {

    private int nodeId;

    private int level;

    private String content;

    private String metaContent;

    private int parentId;

    private List<Integer> sonIds;

    public OldNode() {
        this.nodeId = 0;
        this.level = Integer.MAX_VALUE;
        this.content = "";
        this.metaContent = "";
        this.parentId = -1;
        this.sonIds = new ArrayList<>();
    }

    public OldNode(int nodeId, int level, String content) {
        this.nodeId = nodeId;
        this.level = level;
        this.content = content;
        this.metaContent = "";
        this.parentId = -1;
        this.sonIds = new ArrayList<>();
    }

    public OldNode(int nodeId, int level, String content, String metaContent) {
        this.nodeId = nodeId;
        this.level = level;
        this.content = content;
        this.metaContent = metaContent;
        this.parentId = -1;
        this.sonIds = new ArrayList<>();
    }

    /**
     * Throws if sonIds was set to null through the all-arguments constructor or the setter.
     */
    public boolean hasSon() {
        return !sonIds.isEmpty();
    }

}
