/*
 * Named states for the embedding, summarizing and self-asking steps. Each state has a NOT_
 * counterpart, and each constant carries the lowercase string that getValue returns.
 */
package cn.alvevex.fd.data;

public enum RuminateState {
    // 本次任务对应的chunk的嵌入状态
    CHUNK_EMBEDDED("chunk_embedded"),
    NOT_CHUNK_EMBEDDED("not_chunk_embedded"),

    // 本次任务对应chunk对应sentence的状态
    SENTENCE_EMBEDDED("sentence_embedded"),
    NOT_SENTENCE_EMBEDDED("not_sentence_embedded"),

    // 本次任务对应chunk的总结状态
    SUMMARIZED("summarized"),
    NOT_SUMMARIZED("not_summarized"),

    // 本次任务对应的details chunk的状态
    CHUNK_SUMMARIZED("chunk_summarized"),
    NOT_CHUNK_SUMMARIZED("not_chunk_summarized"),

    /**
     * Self-ask states follow the same split between the task and its chunks as the pairs above.
     */
    SELF_ASKED("self_asked"),
    NOT_SELF_ASKED("not_self_asked"),
    CHUNK_SELF_ASKED("chunk_self_asked"),
    NOT_CHUNK_SELF_ASKED("not_chunk_self_asked");

    private final String value;

    RuminateState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
