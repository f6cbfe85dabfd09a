package be.belvino.util.io;

import java.io.File;

/**
 * Interface de récupération des fichiers.
 */
public interface FileLoader
{
   /**
    * Obtient la date de modification d'un fichier.
    * @param filename Nom de fichier.
    * @return Date de modification.
    * @throws Exception Une erreur est survenue.
    */
   public long getLastModified(String filename) throws Exception;
   
   /**
    * Obtient un fichier.
    * @param filename Nom de fichier.
    * @return Fichier.
    * @throws Exception Une erreur est survenue.
    */
   public File getFile(String filename) throws Exception;
}
