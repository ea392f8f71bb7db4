/*
 * Storage kinds used as the value of the Storetype annotation.
 */
package cn.alvevex.fd.data;

public enum StorePolicy {
    STRING, KNN, FLOAT_ARRAY, TERM, JSON
}
