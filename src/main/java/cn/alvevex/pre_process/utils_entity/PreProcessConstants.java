/*
 * Directory names and file-name suffixes for the two JSONL outputs, numbered 1 and 2.
 */
package cn.alvevex.pre_process.utils_entity;

public class PreProcessConstants {

    public static final String json2Dir = "jsonl_2";

    public static final String json1Dir = "jsonl_1";

    public static final String json2Postfix = "_jsonl_2.jsonl";

    public static final String json1Postfix = "_jsonl_1.jsonl";

}
