package mic.app.gastosdiarios_clasico.models;

import java.io.File;

/**
 * One backup of a backup list: a file on the device, a backup on the server, or a file on
 * Drive or Dropbox. Missing values are "" (size 0 = unknown).
 */
public class ModelFileBackup {

    private String fileName = "";
    private String fileDate = "";
    private String fileFormat = "";
    private String fileId = "";
    private String idBackup = "";
    private long fileSize;

    // Copia en el dispositivo: nombre del archivo y etiqueta (usuario o automática)
    public ModelFileBackup(File file, String label) {
        fileName = file.getName();
        fileFormat = label;
        fileSize = file.length();
    }

    // Copia en el servidor
    public ModelFileBackup(String idBackup, String dateCreation, String createdIn) {
        this.idBackup = idBackup;
        fileDate = dateCreation;
        fileFormat = createdIn;
    }

    // Archivo de Drive
    public ModelFileBackup(String fileName, String fileDate, String fileFormat, String fileId) {
        this.fileName = fileName;
        this.fileDate = fileDate;
        this.fileFormat = fileFormat;
        this.fileId = fileId;
    }

    // Archivo de Dropbox
    public ModelFileBackup(String fileName, String fileDate, String fileFormat, long fileSize) {
        this.fileName = fileName;
        this.fileDate = fileDate;
        this.fileFormat = fileFormat;
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileDate() {
        return fileDate;
    }

    public String getFileFormat() {
        return fileFormat;
    }

    public String getFileId() {
        return fileId;
    }

    public String getIdBackup() {
        return idBackup;
    }

    public long getFileSize() {
        return fileSize;
    }
}
