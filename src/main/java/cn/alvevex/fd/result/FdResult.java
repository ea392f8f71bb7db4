package cn.alvevex.fd.result;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * code 0 is success; FdClient documents the other codes.
 */
@Data
@AllArgsConstructor
public class FdResult<T> {
    int code;
    String message;
    T data;
}
