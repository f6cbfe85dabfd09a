package be.belvino.stats.module.sql;

import java.awt.Window;
import java.util.Map;

/**
 * Callback given a reporting, a source window, input parameters and a result map.
 */
public interface SQLReportingRowListener
{
    
    boolean edit(Reporting reporting, Window source, Map<String, String> params, Map<String,String> result) throws Exception;
    
}
