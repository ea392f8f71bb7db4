/*
 * Holds a flat list of leveled paragraphs and rewrites it in place, packing short paragraphs into
 * level-0 chunks bounded by Configuration.minLength and Configuration.maxLength. parse keeps
 * headings and merges only runs of body text, while parseJson merges across all entries and
 * combines their JSON metadata through mergeJSONObjects. Neither method changes maxLevel.
 * DynamicDocumentTree reads both fields afterwards to build its tree.
 */
package cn.alvevex.pre_process.utils_entity;

import cn.alvevex.config.Configuration;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Data;

import org.json.JSONArray;
import org.json.JSONObject;

@Data
@Builder
public class LevelComponents {
    private List<LevelComponent> levelComponentList;
    private int maxLevel;

    public void parse() {
        List<LevelComponent> result = new ArrayList<>();
        List<List<LevelComponent>> splitResults = new ArrayList<>();
        List<LevelComponent> tmp = new ArrayList<>();
        StringBuilder tempString = new StringBuilder();
        // 将level=0的连续内容和标题内容分开
        for (LevelComponent levelComponent : levelComponentList) {
            if (levelComponent.getLevel() == 0) {
                tmp.add(levelComponent);
            } else {
                // Closes the current body-text run before each heading. When a heading starts the
                // list or follows another heading, this adds an empty run, which falls to the last
                // branch below.
                splitResults.add(new ArrayList<>(tmp));
                tmp.clear();
                splitResults.add(List.of(levelComponent));
            }
        }
        if (!tmp.isEmpty()) {
            splitResults.add(tmp);
        }
        for (List<LevelComponent> splitResult : splitResults) {
            // A single entry, whether a heading or a lone body paragraph, passes through
            // unchanged.
            if (splitResult.size() == 1) {
                result.add(splitResult.get(0));
            } else if (splitResult.size() > 1) {
                List<LevelComponent> tempResult = new ArrayList<>();
                for (LevelComponent s : splitResult) {
                    // 判断添加后的长度是否会大于最大长度
                    if (tempString.length() != 0 && tempString.length() + s.getContent().length() > Configuration.maxLength) {
                        tempResult.add(LevelComponent.builder().content(tempString.toString().trim()).level(0).build());
                        tempString.setLength(0);
                        tempResult.add(s);
                    } else {
                        tempString.append(s.getContent()).append('\n');
                        // 超过最小长度
                        if (tempString.length() >= Configuration.minLength) {
                            tempResult.add(LevelComponent.builder().content(tempString.toString().trim()).level(0).build());
                            tempString.setLength(0);
                        }
                    }
                }
                // 处理最后剩下的tempString
                if (tempString.length() != 0) {
                    tempResult.add(LevelComponent.builder().content(tempString.toString().trim()).level(0).build());
                    tempString.setLength(0);
                }
                result.addAll(tempResult);
            } else {
                System.out.println("异常情况！");
            }
        }
        this.levelComponentList = result;
    }

    /**
     * Combines two metadata objects key by key: {"page":1} with {"page":2} gives {"page":[1,2]},
     * and merging {"page":3} into that gives [1,2,3]. Only x's keys survive. y must hold each of
     * them, since JSONObject.get throws JSONException for a missing key. An array value in x is
     * extended in place.
     */
    private JSONObject mergeJSONObjects(JSONObject x, JSONObject y) {
        if (x == null) {
            return y;
        }
        JSONObject merged = new JSONObject();

        for (String key : x.keySet()) {
            if (x.get(key) instanceof JSONArray) {
                JSONArray array = x.getJSONArray(key);
                array.put(y.get(key));
                merged.put(key, array);
            } else {
                JSONArray array = new JSONArray();
                array.put(x.get(key));
                array.put(y.get(key));
                merged.put(key, array);
            }
        }
        return merged;
    }

    public void parseJson() {
        List<LevelComponent> result = new ArrayList<>();

        StringBuilder tempString = new StringBuilder();
        StringBuilder tempMetaStrings = new StringBuilder();
        JSONObject merge = null;

        for (LevelComponent s : levelComponentList) {

            // Every entry's metaContent is parsed, even for entries later emitted on their own, so
            // each must be JSON object text.
            JSONObject meta = new JSONObject(s.getMetaContent());

            // 判断添加后的长度是否会大于最大长度
            if (tempString.length() != 0 && tempString.length() + s.getContent().length() > Configuration.maxLength) {
                if (merge != null) {
                    result.add(LevelComponent.builder().content(tempString.toString().trim()).level(0).metaContent(merge.toString()).build());
                }
                tempString.setLength(0);
                merge = null;
                result.add(s);
            } else {
                tempString.append(s.getContent()).append('\n');
                merge = mergeJSONObjects(merge, meta);
                // 超过最小长度
                if (tempString.length() >= Configuration.minLength) {
                    result.add(LevelComponent.builder().content(tempString.toString().trim()).level(0).metaContent(merge.toString()).build());
                    tempString.setLength(0);
                    // Resetting the metadata along with the text keeps each chunk's arrays limited
                    // to that chunk's entries.
                    merge = null;
                }
            }
        }
        // 处理最后剩下的tempString
        if (tempString.length() != 0 && merge != null) {
            result.add(LevelComponent.builder().content(tempString.toString().trim()).level(0).metaContent(merge.toString()).build());
        }
        this.levelComponentList = result;
    }
}
