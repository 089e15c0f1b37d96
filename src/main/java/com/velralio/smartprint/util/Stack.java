/*
 * Fixed-capacity int stack on an array, where top indexes the last pushed element and -1 means
 * empty. push, pop and topel do no bounds checks, so IsFull must be checked before push and
 * IsEmpty before pop or topel; otherwise the array access throws ArrayIndexOutOfBoundsException.
 */
package com.velralio.smartprint.util;

public class Stack {
    private int[] stack;
    private int top;
    private int Maxsize;

    public Stack(int m) {
        this.Maxsize = m;
        this.top = -1;
        stack = new int[Maxsize];
    }

    public int pop(){
        int e=stack[top];
        top--;
        return e;
    }

    public void push(int e){
        top++;
        stack[top]=e;
    }

    public int topel(){
        return stack[top];
    }

    //判空
    public boolean IsEmpty(){
        if(top==-1){
            return true;
        }
        else{
            return false;
        }
    }

    //判满
    public boolean IsFull(){
        if(top==Maxsize-1){
            return true;
        }
        else{
            return false;
        }

    }

    //清空顺序堆栈
    public void clear(){
        // Resets only the index. The old values stay in the array until later pushes overwrite
        // them.
        top=-1;
    }
}
