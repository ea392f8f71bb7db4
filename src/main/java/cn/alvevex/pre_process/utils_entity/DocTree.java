/*
 * Connects a flat node list into a tree in which a higher level number means closer to the root,
 * filling each node's parent id and child ids. getTree walks the list in order and keeps a stack
 * of the levels still open, so each node's parent is the nearest earlier node with a strictly
 * higher level.
 */
package cn.alvevex.pre_process.utils_entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
@ToString
public class DocTree {

    private String name;

    private List<Node> tree;

    public static DocTree getTree(List<Node> nodes){
        Node root = nodes.get(0);
        // Maps a level to the most recent node seen at that level; a later node at the same level
        // overwrites the entry.
        Map<Integer, Integer> level2id = new HashMap<>();
        level2id.put(root.getLevel(), root.getTree_node_id());
        Stack<Integer> stack = new Stack<>();
        stack.push(root.getLevel());
        for (int i = 1; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            Integer currentLevel = node.getLevel();
            // 弹出层次不高于当前节点的结点，栈顶即为父节点
            while (stack.peek() <= currentLevel) {
                stack.pop();
            }
            Integer parentLevel = stack.peek();
            Integer parentId = level2id.get(parentLevel);
            // Index i is used as the child id and parentId as a list index, so ids must equal
            // positions in the list.
            nodes.get(parentId).getChild_ids().add(i);
            node.setParent_id(parentId);
            stack.push(node.getLevel());
            level2id.put(node.getLevel(), i);
        }
        return DocTree.builder().name(root.getName()).tree(nodes).build();
    }

    public int getNodeNum(){
        return tree.size();
    }

    public Node getNode(int index){
        return tree.get(index);
    }
}
