package org.quateria.contractManager;

import java.util.StringTokenizer;

/**
 * Holds a file name and its type (file or directory), as parsed from a
 * UNIX style directory listing line.
 */
class FileNameInfo {

    /**
     * A constant indicating the type is unknown.
     */
    public static final int UNKNOWN = 0;
    /**
     * A constant indicating the entry is a file.
     */
    public static final int FILE = 1;
    /**
     * A constant indicating the entry is a directory.
     */
    public static final int DIRECTORY = 2;

    private String fileName;

    private int fileType = UNKNOWN;

    public FileNameInfo() {
        fileName = "";

    }

    public FileNameInfo(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() { return this.fileName;}
    public void setFileName(String fileName) {this.fileName = fileName;}



    /**
     * Determines if the entry is a file.
     *
     * @return True if the entry is a file, false if not.
     */
    public boolean isFile() {
        if (this.fileType == FILE) return true;
        return false;
    }


    /**
     * Determines if the entry is a directory
     *
     * @return True if the entry is a directory, false if not.
     */
    public boolean isDirectory() {
        if (this.fileType == DIRECTORY) return true;
        return false;
    }

    /**
     * Takes the last whitespace-separated token as the name, so names containing spaces keep only
     * their last word.
     */
    public void parseUnixListing(String    file) {

        // e.g.
        //drw-r--r--   1 ftp      ftp             0 Jun 06 10:02 08011542.hgr
        //drw-r--r--   1 ftp      ftp          7855 Jun 06 10:02 08011542.xml

        String fileName = null;
        StringTokenizer  st = new StringTokenizer(file);

        int ind = 0;

        while (st.hasMoreTokens() ) {
            ind ++;
            fileName = st.nextToken();
            //  check d or -
            if ( ind == 1) {
                // Only a 10-character first token counts as a permission string; otherwise the
                // type stays as before, UNKNOWN by default.
                if (fileName.length() == 10) {
                    char t = fileName.charAt(0);
                    if (t == 'd')
                        fileType = DIRECTORY;
                    else if (t == '-')
                        this.fileType = FILE;
                }
            }
        }

        // An empty or all-whitespace line yields an empty name.
        if (ind > 0 ) this.setFileName (fileName) ;
        else this.setFileName ("") ;
    }

}
