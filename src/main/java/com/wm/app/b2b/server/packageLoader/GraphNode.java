/*
 * Holds one package's name, version and count, plus the names of its predecessor and successor
 * packages in a dependency graph. Both lists are created on first add, so their getters return
 * null until something is added.
 */
package com.wm.app.b2b.server.packageLoader;

import java.util.LinkedList;
import java.util.List;

/**
 * Graph Node for Dependency Graph.
 *
 */

public class GraphNode {
    /**
     * Starts at 0 unless a count is given; setCount and decreaseCount adjust it.
     */
    private int count = 0;
    private List<String> predecessorList = null;
    private List<String> successorList = null;
    private String name;
    private String version;

    public GraphNode(String name, String version){
        this(name,version,0);
    }

    public GraphNode(String name, String version,int count){
       this.name = name;
       this.version = version;
       this.count = count;
    }

    public void addPreDecessor(String pre){
        if(predecessorList == null){
            predecessorList = new LinkedList<String>();
        }
        predecessorList.add(pre);
    }

    public void addSuccessor(String s){
        if(successorList == null){
            successorList = new LinkedList<String>();
        }
        successorList.add(s);
    }

    /**
     * Throws NullPointerException if no successor was ever added, because the list is still null.
     */
    public void removeSuccessor(String successor){
        successorList.remove(successor);
    }

    /**
     * Throws NullPointerException if no predecessor was ever added or set.
     */
    public void removePredecessor(String predecessor){
        predecessorList.remove(predecessor);
    }

    public String getName(){
        return name;
    }

    public String getVersion(){
        return version;
    }

    public int getCount(){
        return count;
    }

    /**
     * Returns the node's own list, not a copy, so changes through it alter the node.
     */
    public List<String> getPredecessorList(){
        return predecessorList;
    }

    public void setPredecessorList(List<String> predecessorList) {
        this.predecessorList = predecessorList;
    }

    public List<String> getSuccessorList() {
        return successorList;
    }

    public void setCount(int cnt) {
        this.count = cnt;
    }

    public void decreaseCount() {
        this.count--;
    }

    /**
     * A list never created prints as "null" rather than "[]".
     */
    public String toString(){
        return "name=" + name + " version="+ version + " count=" + count +
        " Predecessors=" + (predecessorList==null?"null":predecessorList.toString()) +
        " Successors=" + (successorList==null?"null":successorList.toString());
    }
}
