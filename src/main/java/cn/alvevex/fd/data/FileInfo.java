/*
 * Lombok data holder for a file's name, path and timestamps.
 */
package cn.alvevex.fd.data;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class FileInfo {
    String name;
    String path;
    LocalDateTime create_time;
    LocalDateTime update_time;
}
