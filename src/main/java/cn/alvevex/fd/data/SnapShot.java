/*
 * A run record with package-private fields, without accessors or Lombok.
 */
package cn.alvevex.fd.data;

import java.time.LocalDateTime;

public class SnapShot {
    String path;
    String name;
    LocalDateTime create_time;
    String task_name; // 文件嵌入、文件总结、问题召回、反刍
    String state; //成功、失败、异常
}
