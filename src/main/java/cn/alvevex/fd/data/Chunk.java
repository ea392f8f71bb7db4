package cn.alvevex.fd.data;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * One stored chunk; the public field names are the document keys in the store.
 */
@Data
public class Chunk {
    public String id;
    public String name;
    public String path;
    public int tree_node_id;
    public int parent_id;
    public int chunk_id;
    public int[] child_ids;
    public List<String> ruminate_state;
    public String content;
    public String summary;
    public List<String> questions;
    public String origin_content;
    public float[] vector;
    public float[] sentence_vector;
    public Map<String, Object> reserved_parameters;
    public Map<String, Object> user_parameters;

    public Chunk(){}

    /**
     * Each field takes the key of its own name; absent keys keep their defaults.
     */
    public Chunk(JSONObject source) {
        for (Field field : Chunk.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && source.containsKey(field.getName())) {
                try {
                    field.set(this, source.getObject(field.getName(), field.getGenericType()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
