package be.belvino.xml.remote;

/**
 * List of the movements that the task <CODE>MM</CODE> can perform.
 *
 *
 */
public interface TaskConstants {

  
  /**
   * Retrieves the media metadata. No parameters.
   */
  public final static int INFO_MM = 1;
  
  /**
   * Retrieves the page XML code. No parameters.
   */
  public final static int INFO_XML = 2;


  /**
   * Retrieves the user metadata. No parameters.
   */
  public final static int INFO_USER = 3;

  /**
   * Retrieves the operation costs. No parameters.
   */
  public final static int INFO_COST = 4;

  /**
   * Retrieves the operation costs per hour. No parameters.
   */
  public final static int INFO_COST_PER_HOUR = 5;
  
  /**
   * Retrieves the detailed planning. No parameters.
   */
  public final static int INFO_PLANNING = 6;
  
  /**
   * Retrieves the sponsored materials. No parameters.
   */
  public final static int INFO_MATERIAL = 7;
  
  /**
   * Retrieves the log and usage statistics. No parameters.
   */
  public final static int INFO_LOG = 8;

  /**
   * Maximum value. All task types must have a value <= to this one
   */
  public final static int INFO_MAX = INFO_LOG;

}
