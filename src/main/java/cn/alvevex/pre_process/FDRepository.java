/*
 * Turns a document's flat, level-tagged node list into fewer, more evenly sized nodes under one
 * new root, and then breaks nodes apart again. mergeNodes gathers each run of consecutive level-0
 * nodes and hands it to merge, which packs their text into bodies between Configuration.minLength
 * and Configuration.maxLength. It keeps non-leaf nodes as they are and then renumbers every node.
 * splitNodes relies on each Node's own split.
 */
package cn.alvevex.pre_process;

import cn.alvevex.config.Configuration;
import cn.alvevex.pre_process.utils_entity.Node;

import java.util.ArrayList;
import java.util.List;

public class FDRepository {

    //合并节点
    public List<Node> mergeNodes(List<Node> nodes){
        List<Node> mergedNodes = new ArrayList<>();
        List<Node> tempList = new ArrayList<>();
        // The first node must exist and carry an Integer "max_level" parameter, or this line
        // throws; the new root is built from that value plus one and the first node's name.
        Integer maxLevel = (Integer) nodes.get(0).getReserved_parameters().get("max_level");
        String name = nodes.get(0).getName();
        Node root = new Node(0 , maxLevel+1 , "" , name);
        mergedNodes.add(root);
        for (int index = 0 ; index < nodes.size() ; index++) {
            int level = nodes.get(index).getLevel();
            // Only runs of leaf nodes are packed; any higher-level node closes the current run so
            // that merged text never crosses a heading boundary.
            if(level == 0){
                tempList.add(nodes.get(index));
            } else{
                if(!tempList.isEmpty()){
                    mergedNodes.addAll(merge(tempList));
                    // addAll copies the elements before clear runs, which matters because merge
                    // can return tempList itself.
                    tempList.clear();
                }
                mergedNodes.add(nodes.get(index));
            }
            if(root.getPath() == null ) {
                root.setPath(nodes.get(index).getPath());
            }
        }
        if (!tempList.isEmpty()) {
            mergedNodes.addAll(merge(tempList));
            tempList.clear();
        }
        //修正nodeId
        for (int i = 0 ; i < mergedNodes.size() ; i++) {
            mergedNodes.get(i).setTree_node_id(i);
        }
        return mergedNodes;
    }

    public List<Node> splitNodes(List<Node> mergedNodes){
        //拆分
        List<Node> res = new ArrayList<>();
        for (Node node : mergedNodes) {
            res.addAll(node.split());
        }
        return res;
    }

    //合并
    private List<Node> merge(List<Node> beforeList){
        List<Node> result = new ArrayList<>();
        StringBuilder tempString = new StringBuilder();
        // A run of one node is returned unchanged, with no length checks.
        if (beforeList.size() > 1) {
            for (int i = 0 ; i < beforeList.size() ; ++i) {
                Node s = beforeList.get(i);
                if (!s.getContent().isEmpty()) {
                    // 如果当前段落与之前的段落一起超过最大长度
                    if(!tempString.isEmpty() && tempString.length() + s.getContent().length() > Configuration.maxLength){
                        //上一个需要作为一个节点
                        Node beforeS = beforeList.get(i - 1);
                        // With maxLength 100, a buffer of 20 characters and a next paragraph of 90
                        // gives 110, so the node before this one takes the buffered text and the
                        // current node is added with its own text unchanged.
                        beforeS.setContent(tempString.toString().trim());
                        result.add(beforeS);
                        tempString.setLength(0);
                        //当前也是一个节点
                        result.add(s);
                    } else{
                        tempString.append(s.getContent()).append('\n');
                        //判断是否可以作为一个节点
                        if(tempString.length() >= Configuration.minLength){
                            // With minLength 30, paragraphs of 10 and then 25 characters become
                            // buffers of 11 and 37; at 37 the second node takes both texts.
                            s.setContent(tempString.toString().trim());
                            result.add(s);
                            tempString.setLength(0);
                        }
                    }
                }
            }
            //需要加上最后一个
            if(!tempString.isEmpty()){
                // Leftover text shorter than minLength goes into the run's last node, even if that
                // node's own content was empty.
                Node newNode = beforeList.get(beforeList.size() - 1);
                newNode.setContent(tempString.toString().trim());
                result.add(newNode);
            }
        } else {
            return beforeList;
        }
        return result;
    }
}
