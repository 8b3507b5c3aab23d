/*
 * Serializable dictionary entry holding its text, meanings, examples, types, an optional image
 * stamp, an importable flag and a database id. The meanings and examples lists are created once
 * and handed out directly, and types is a public field, so callers fill all three in place.
 */
package com.garlelio.createdictionary.utilities;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;

public class Word implements Serializable
{
    private String word,imageStamp;
    /**
     * The getters return these same list objects, so changes made by callers are stored in this
     * Word.
     */
    private final ArrayList<String> meanings = new ArrayList<>();
    private final ArrayList<String> examples = new ArrayList<>();
    public ArrayList<String> types = new ArrayList<>();
    private boolean importable;
    private long id;

    public Word(){}

    public Word(String word)
    {
        setWord(word);
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ArrayList<String> getMeanings() {
        return meanings;
    }

    public ArrayList<String> getExamples() {
        return examples;
    }

    public boolean isImportable() {
        return importable;
    }

    public void setImportable(boolean importable) {
        this.importable = importable;
    }

    /**
     * The list's bracketed form is stripped, so ["noun","verb"] gives "noun, verb". Brackets
     * inside entries are removed as well.
     */
    public String getTypes(){
        return types.toString().replace("[","").replace("]","");
    }

    public String getImageStamp() {
        // if no image stamp is set, then return empty
        return imageStamp == null ? "" : imageStamp;
    }

    /**
     * For example, status 1 with 1700 stores "1700". Any other status leaves the previous value,
     * so a new Word keeps null and getImageStamp returns "".
     */
    public void setImageStamp(int imageStatus, long imageStamp) {
        // the stamp is stored only when the image status is 1
        if(imageStatus == 1){
            this.imageStamp = Long.toString(imageStamp);
        }
    }

    @NonNull
    @Override
    public String toString()
    {
        // For example, the word "run" with meanings ["to move fast"] gives "run[to move fast]".
        return word + meanings.toString();
    }
}
