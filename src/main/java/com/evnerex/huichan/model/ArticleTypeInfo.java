/*
 * Serializable node of a type tree, holding a type's id, parent id, level, picture and description
 * plus its child types.
 */
package com.evnerex.huichan.model;

import java.io.Serializable;
import java.util.List;

public class ArticleTypeInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
    public String pid;
    public String typeId;
    public String typeName;
    public String level;
    public String picUrl;
    public String desc;
    
    public List<Goods> subTypes;
    
    /**
     * Child entries repeat the parent's fields but have no subTypes list of their own, so the tree
     * stops at two levels.
     */
    public static class Goods implements Serializable {

		private static final long serialVersionUID = 1L;
		
		public String pid;
	    public String typeId;
	    public String typeName;
	    public String level;
	    public String picUrl;
	    public String desc;

	}
}
