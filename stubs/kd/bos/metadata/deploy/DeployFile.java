// Stands in for the host platform: a form's deployed file.
package kd.bos.metadata.deploy;

public class DeployFile {
    private final String fileContent;

    public DeployFile(String fileContent) {
        this.fileContent = fileContent;
    }

    public String getFileContent() {
        return fileContent;
    }
}
