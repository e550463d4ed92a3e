/*
 * An abstract undo/redo record that holds up to five objects, fixed at construction and read back
 * through the getters. Subclasses use them in undo and redo: XMLAttributeNS passes the new value
 * as the first object and the old value as the second. XMLDocument's undo and redo call undo and
 * redo on these records.
 */
package org.elrobex.xml;

/**
 * 
 * toString() should be overridden to give meaningful description of
 * the type of modification... 
 */
public abstract class XMLModification {
    /**
     * Fields left out by the chosen constructor stay null; their meaning is set by each subclass.
     */
    private Object one=null;
    private Object two=null;
    private Object three=null;
    private Object four=null;
    private Object five=null;


    public XMLModification()
    {}
    
    public XMLModification(Object one)
    {
        this.one=one;
    }
    
    public XMLModification(Object one,Object two)
    {
        this.one=one;
        this.two=two;
    }
    
    public XMLModification(Object one,Object two,Object three)
    {
        this.one=one;
        this.two=two;
        this.three=three;
    }
    
    public XMLModification(Object one,Object two,Object three,Object four)
    {
        this.one=one;
        this.two=two;
        this.three=three;
        this.four=four;
    }
    
    public XMLModification(Object one,Object two,Object three,Object four,Object five)
    {
        this.one=one;
        this.two=two;
        this.three=three;
        this.four=four;
        this.five=five;
    }
    
    public Object getObjectOne()
    {
        return one;
    }

    public Object getObjectTwo()
    {
        return two;
    }

    public Object getObjectThree()
    {
        return three;
    }
    
    public Object getObjectFour()
    {
        return four;
    }

    public Object getObjectFive()
    {
        return five;
    }
    
    
    /**
     * XMLDocument moves an entry between its stacks only when this returns without throwing.
     */
    public abstract void undo(); 
    public abstract void redo();
}
