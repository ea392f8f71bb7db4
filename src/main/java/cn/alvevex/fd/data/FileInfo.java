package cn.alvevex.fd.data;

import java.time.LocalDateTime;

/**
 * The fields are package-private with no accessors, so only this package reads them.
 */
public class FileInfo {
    String name;
    String path;
    LocalDateTime create_time;
    LocalDateTime update_time;
}
