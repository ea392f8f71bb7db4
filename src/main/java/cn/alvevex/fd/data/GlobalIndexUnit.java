package cn.alvevex.fd.data;

import lombok.Data;

/**
 * One document's entry in the global index.
 */
@Data
public class GlobalIndexUnit {
    String id;
    String path;
    String name;
    String operation_state;
}
