/*
 * Carries one book id, which only the constructor sets.
 */
package com.lanbenor.aireader.ui.bean;

public class NewBookDownFinished {
    long bookid;
  
    public NewBookDownFinished( long bookid){
        this.bookid = bookid;
    }
}
