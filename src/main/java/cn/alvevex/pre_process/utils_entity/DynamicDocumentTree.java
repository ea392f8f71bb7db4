/*
 * Builds a parent-child tree over the flat list of leveled paragraphs held by LevelComponents.
 * Each paragraph becomes an OldNode whose id equals its position in the list. Position 0 holds a
 * synthetic root whose level is one above maxLevel, so larger level numbers sit higher in the
 * tree. The two builders differ only in how they choose each node's parent.
 */
package cn.alvevex.pre_process.utils_entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DynamicDocumentTree {
    private String name;
    /**
     * Index equals nodeId, and index 0 is the synthetic root, so the list holds one more entry
     * than there were paragraphs.
     */
    private List<OldNode> tree;

    public static DynamicDocumentTree getTree(String name, LevelComponents levelComponents) {
        List<LevelComponent> paras = levelComponents.getLevelComponentList();
        int maxLevel = levelComponents.getMaxLevel();
        List<OldNode> tree = new ArrayList<>();
        // 假想根节点
        OldNode root = new OldNode(0, maxLevel + 1, "");
        tree.add(root);
        for (int i = 0; i < paras.size(); i++) {
            LevelComponent paragraph = paras.get(i);
            OldNode node = new OldNode(i + 1, paragraph.getLevel(), paragraph.getContent(), paragraph.getMetaContent());
            tree.add(node);
        }
        // 构建每个叶子节点的父子关系
        Map<Integer, Integer> level2id = new HashMap<>();
        level2id.put(root.getLevel(), root.getNodeId());
        Stack<Integer> stack = new Stack<>();

        stack.push(root.getLevel());
        for (int i = 1; i < tree.size(); i++) {
            OldNode node = tree.get(i);
            // 层级比它小的父节点入栈,如果某个父节点子节点都没有，出栈
            while (stack.peek() <= node.getLevel()) {
                stack.pop();
            }
            Integer parentLevel = stack.peek();
            Integer parentId = level2id.get(parentLevel);
            tree.get(parentId).getSonIds().add(node.getNodeId());
            node.setParentId(parentId);
            // 某层级有多个节点，栈中最后一个会被更新掉
            stack.push(node.getLevel());
            level2id.put(node.getLevel(), node.getNodeId());
        }
        return DynamicDocumentTree.builder().name(name).tree(tree).build();
    }

    public static DynamicDocumentTree getTreeJson(String name, LevelComponents levelComponents) {
        List<LevelComponent> paras = levelComponents.getLevelComponentList();
        int maxLevel = levelComponents.getMaxLevel();
        List<OldNode> tree = new ArrayList<>();
        // 假想根节点
        OldNode root = new OldNode(0, maxLevel + 1, "");
        tree.add(root);
        for (int i = 0; i < paras.size(); i++) {
            LevelComponent paragraph = paras.get(i);
            OldNode node = new OldNode(i + 1, paragraph.getLevel(), paragraph.getContent(), paragraph.getMetaContent());
            tree.add(node);
        }
        // 构建每个叶子节点的父子关系
        Map<Integer, Integer> level2id = new HashMap<>();
        level2id.put(root.getLevel(), root.getNodeId());

        for (int i = 1; i < tree.size(); i++) {
            OldNode node = tree.get(i);
            // Searches upward from one level above the node for the nearest level already
            // recorded. Levels must not exceed maxLevel so that the search can reach the root's
            // entry. Map entries are never removed, so with levels 1,0,2,0 the last node attaches
            // to node 1, the latest level-1 node, whereas getTree attaches it to node 3.
            int level = node.getLevel() + 1;
            int parentId = level2id.getOrDefault(level, -1);
            while (parentId == -1) {
                level++;
                parentId = level2id.getOrDefault(level, -1);
            }

            tree.get(parentId).getSonIds().add(node.getNodeId());
            node.setParentId(parentId);
            level2id.put(node.getLevel(), node.getNodeId());
        }
        return DynamicDocumentTree.builder().name(name).tree(tree).build();
    }

    /**
     * Counts the synthetic root too, so the result is one more than the paragraph count.
     */
    public int getNodeNum() {
        return tree.size();
    }

    /**
     * Indexes match node ids, so this also resolves the ids stored in sonIds and parentId.
     */
    public OldNode getNode(int index) {
        return tree.get(index);
    }

}
