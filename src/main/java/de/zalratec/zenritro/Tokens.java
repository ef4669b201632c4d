/*
 * Keeps one shared in-memory list of Token objects and stores it in a single file with Java
 * serialization. setContext must run before load, save or reset, because it supplies both the
 * context and the file name, read from a string resource. Files are written to the no-backup
 * directory on Lollipop and later; load falls back to the plain files directory when that file is
 * missing, and reset deletes both copies. addOrReplace saves after every change.
 */
package de.zalratec.zenritro;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class Tokens {
    /**
     * Created eagerly; all callers share this one instance and its list.
     */
    private static Tokens instance = new Tokens();
    private static final String TAG = Tokens.class.getSimpleName();

    private ArrayList<Token> tokenList = new ArrayList<>();
    private Context context;
    private String fileName;

    public static Tokens getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
        this.fileName = context.getString(R.string.tokens_filename);
    }

    public void load() {
        try {
            File file = new File(getPath(context), fileName);

            if (!file.exists()) {
                // On devices below Lollipop both paths point to the same directory.
                file = new File(context.getFilesDir().getPath(), fileName);
            }

            try (
                    FileInputStream fis = new FileInputStream(file);
                    ObjectInputStream is = new ObjectInputStream(fis)
            ) {
                // Only the outer ArrayList type is checked at runtime. A stored object of another
                // type raises ClassCastException, and a missing file raises FileNotFoundException;
                // both are caught below and leave the previous list in place.
                this.tokenList = (ArrayList<Token>) is.readObject();
                if (this.tokenList == null) {
                    this.tokenList = new ArrayList<>();
                }
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
                Log.e(TAG, "Error: Couldn't read token from file " + file.getAbsolutePath());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error loading Tokens: " + ex.getMessage());
        }
    }

    /**
     * Returns true only once the whole list is serialized; the file is overwritten, not appended
     * to.
     */
    public boolean save() {
        try {
            File file = new File(getPath(context), fileName);

            try (
                    FileOutputStream fos = new FileOutputStream(file);
                    ObjectOutputStream oos = new ObjectOutputStream(fos)
                    ){

                oos.writeObject(this.tokenList);
                return true;
            } catch (IOException ex) {
                Log.e(TAG, ex.toString());
                Log.e(TAG, "Error: Couldn't save token to file " + file.getAbsolutePath());
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error saving Tokens: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Clears memory first, then returns what File.delete reports, which is false when no file
     * exists at that path.
     */
    public boolean resetTokenData(String path) {
        try {
            tokenList.clear();

            File file = new File(path, fileName);
            return file.delete();
        } catch (Exception ex) {
            Log.e(TAG, "Error resetting Tokens: " + ex.getMessage());
        }

        return false;
    }

    public ArrayList<Token> getTokenList() {
        return tokenList;
    }

    public void setTokenList(ArrayList<Token> tokenList) {
        if (tokenList == null) {
            this.tokenList = new ArrayList<>();
        } else {
            this.tokenList = tokenList;
        }
    }

    public Token get(long tokenId) {
        if (tokenList == null) {
            return null;
        }

        // Linear scan that returns the first token with a matching id and skips null entries.
        for (Token token : tokenList) {
            if (token != null && tokenId == token.getId()) {
                return token;
            }
        }

        return null;
    }

    public void addOrReplace(Token token) {
        boolean toReplace = false;

        if (tokenList == null) {
            tokenList = new ArrayList<>();
        }

        // Every entry with the same id is replaced. set only swaps an element without changing the
        // size, so setting during the loop does not throw ConcurrentModificationException.
        for (Token tmpToken : tokenList) {
            if (tmpToken.getId() == token.getId()) {
                tokenList.set(tokenList.indexOf(tmpToken), token);
                toReplace = true;
            }
        }

        if (!toReplace) {
            tokenList.add(token);
        }

        // The result of save is ignored; a failed write keeps the change in memory only.
        save();
    }

    public void reset() {
        if (tokenList != null) {
            tokenList.clear();
        }

        // Both directories are cleared because load may have read from either one.
        resetTokenData(getPath(context));
        resetTokenData(context.getFilesDir().getPath());
    }

    private String getPath(Context context) {
        // getNoBackupFilesDir exists from API 21 on, so older devices use the files directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getNoBackupFilesDir().getPath();
        } else {
            return context.getFilesDir().getPath();
        }
    }
}
