/*
 * Declares the classifier operations that ClientClassifier carries out over the remote connection.
 * It also holds two Serializable value types that cross the wire: Result, a scored category match
 * with its rank, and Frequence, a word with two frequencies.
 */
package be.belvino.classifier;

import be.belvino.remote.Remote;
import be.belvino.util.Item;

import java.util.List;

public interface InterfaceClassifier extends Remote{
  
  String[] getClassifiers()throws Exception;
  
  void reset(String classifier, int idc)throws Exception;
  
  List<Result> find(String classifier, int idd, int max)throws Exception;
  
  List<Item> getCategories(String classifier)throws Exception;
  
  List<Frequence> getKeywords(String classifier, int idc, int min)throws Exception;
  
  
  final class Result implements java.io.Serializable{
    public final int idc;
    public final String fullname;
    public final float score;
    /**
     * This field is package-private and mutable. ModuleClassifier's renderer reads it and draws
     * position + 1 on the category icon.
     */
    int position;
    
    public Result(int idc, String fullname, float score, int position){
      this.idc = idc;
      this.fullname = fullname;
      this.score = score;
      this.position = position;
    }
  }
  
  final class Frequence implements java.io.Serializable, Comparable<Frequence>{
    public final String mot;
    public final float freqC, freqT;
    public Frequence(String mot, float freqC, float freqT){
      this.mot = mot;
      this.freqC = freqC;
      this.freqT = freqT;
    }
    /**
     * Sorts by descending freqC - freqT. A word with 0.5 - 0.1 = 0.4 sorts before one with 0.3 -
     * 0.2 = 0.1, and equal differences compare as 0.
     */
    public int compareTo(Frequence f2){
      final float d1 = freqC-freqT, d2 = f2.freqC - f2.freqT;
      return d1 > d2 ? -1 : (d1 < d2 ? 1 : 0);
    }
  }
}
