/*
 * Keeps one shared in-memory list of Token objects and persists it with Java serialization to a
 * file named by a string resource. setContext must run before load, save or reset, since they read
 * the context and file name it sets. load prefers the copy in the no-backup directory and falls
 * back to the regular files directory. save writes to the no-backup directory on API 21 and above,
 * and reset deletes the copies in both directories.
 */
package org.zenritro.authenticator;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import de.zalratec.zenritro.Token;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class Tokens {

    private static final String TAG = "Tokens";
    /**
     * Eagerly created shared instance; the public constructor still allows separate instances with
     * their own lists.
     */
    private static Tokens instance = new Tokens();
    
    private ArrayList<Token> tokenList;
    private Context context;
    private String fileName;

    public Tokens() {
        this.tokenList = new ArrayList<>();
    }

    public static Tokens getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
        fileName = context.getString(R.string.tokens_filename);
    }

    public void load(){
        try {

            /* use the file in the "no-backup" directory,
               if it does not exist read the file of the files directory */
            File tokenFile = new File(getPath(context), fileName);
            if (!tokenFile.exists()){
                tokenFile = new File(context.getFilesDir().getPath(), fileName);
            }

            // A failed read is only logged and keeps whatever list was held before load, so a file
            // missing from both places leaves the list unchanged.
            try (FileInputStream fileIn = new FileInputStream(tokenFile);
                 ObjectInputStream in = new ObjectInputStream(fileIn)) {
                // Unchecked cast: the file must hold a serialized ArrayList of Token, as written
                // by save.
                tokenList = (ArrayList<Token>) in.readObject();
                if(tokenList == null){
                    tokenList = new ArrayList<>();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                Log.e(TAG, "Error: Couldn't read token from file " + tokenFile.getAbsolutePath());
            }

        } catch (Exception e){
            Log.e(TAG, "Error loading Tokens: " + e.getMessage());
        }
    }

    public boolean save() {
        try {

            // Uses the no-backup path from API 21 on, so a token file that load read from the
            // files directory is written back to the no-backup directory.
            File tokenFile = new File(getPath(context), fileName);
            try (FileOutputStream fileOut = new FileOutputStream(tokenFile);
                 ObjectOutputStream out = new ObjectOutputStream(fileOut)){

                out.writeObject(tokenList);
                return true;

            } catch (IOException i) {
                Log.e(TAG, i.toString());
                Log.e(TAG, "Error: Couldn't save token to file " + tokenFile.getAbsolutePath());
            }
            // Reached only when opening or writing the stream threw an IOException.
            return false;

        } catch (Exception e){

            Log.e(TAG, "Error saving Tokens: " + e.getMessage());
            return false;
        }
    }

    /**
     * Resets the tokens and delete File.
     */
    public boolean resetTokenData(String tokenPath){

        try {
            if (tokenList != null) {
                tokenList.clear();
            }
            File tokenFile = new File(tokenPath, fileName);
            // Returns false when the file did not exist or could not be deleted; the in-memory
            // list is cleared either way.
            return tokenFile.delete();

        } catch (Exception e){

            Log.e(TAG, "Error resetting Tokens: " + e.getMessage());
            return false;
        }
    }

    public ArrayList<Token> getTokenList() {
        return tokenList;
    }

    public void setTokenList(ArrayList<Token> tokenList) {
        // A null argument becomes an empty list, so getTokenList returns a list after this call.
        if (tokenList == null) {
            this.tokenList = new ArrayList<>();
        } else {
            this.tokenList = tokenList;
        }

    }


    public Token get(long id) {
        if (tokenList == null){
            return null;
        }
        for (Token token : tokenList) {
            if (token != null){
                // The first token with a matching id wins, and null entries are skipped.
                if (id == token.getId()) {
                    return token;
                }
            }
        }
        return null;
    }
    public void closeTokens(){

        // Until load, setTokenList or addOrReplace runs again, get returns null and getTokenList
        // returns null.
        tokenList = null;
    }

    /**
     * Adds token or replaces token is id already exists.
     *
     * @param token token to add or replace
     */
    public void addOrReplace(Token token) {
        // After closeTokens the list is null. It restarts empty here, so the save below writes
        // only the tokens added since then.
        if (tokenList == null){
            tokenList = new ArrayList<>();
        }
        boolean replaced = false;
        // Every entry with the same id is replaced, not only the first. set does not change the
        // list's size, so the for-each loop continues safely.
        for (Token mToken: tokenList) {
            if (mToken.getId() == token.getId()) {
                tokenList.set(tokenList.indexOf(mToken), token);
                replaced = true;
            }
        }
        if (!replaced){
            tokenList.add(token);
        }
        // Each add or replace rewrites the whole file straight away.
        save();
    }

    public void reset(){

        // Clears memory first, then deletes the file in both directories, since load may have read
        // either one.
        if (tokenList != null){
            tokenList.clear();
        }

        /* token file in the no-backup folder */
        resetTokenData(getPath(context));

        /* token file in the files folder */
        resetTokenData(context.getFilesDir().getPath());

    }

    /**
     * Tokens get saved in the no-backup files path from API 21 on,
     * otherwise in the files path
     * @return the path for token file
     */
    private String getPath(Context context){

        String tokensPath;
        // getNoBackupFilesDir exists only from API 21 on, so older devices use the regular files
        // directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tokensPath = context.getNoBackupFilesDir().getPath();
        } else {
            tokensPath = context.getFilesDir().getPath();
        }

        return tokensPath;
    }
}
