/*
 * Holds a file's absolute path for the loaders; the no-argument constructor leaves the path null.
 */
package mibevan.webcapture.f;

public class FileItem {

    private String path;

    public FileItem(){

    }

    public FileItem(String path){
        this.path=path;
    }

    public String getPath(){
        return(path);
    }
}
