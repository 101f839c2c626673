/*
 * Runs the query once for each run of consecutive rows that share MATNR, WERKS and STLAL, using
 * the first row of each run as the parameters.
 */
package com.torletix.interfaces.preOutboundRouterQueryRunners;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MMI0230PreOutboundRouterQueryRunner extends
        AbstractPreOutboundRouterQueryRunner {

    @Override
    public void runQueries(List rows, String query) {
        String MATNR = "";
        String WERKS = "";
        String STLAL = "";
        
        if (rows != null && rows.size() > 0) {
            Iterator it = rows.iterator();
            // Run the query once per row, skipping rows whose MATNR, WERKS and STLAL repeat the previous run's
            while (it.hasNext()) {
                Map row = (Map) it.next();
                // Only the previous run's values are kept, so rows (A,1,x),(A,1,x),(A,2,x) run the
                // query twice, and (A,1,x),(B,1,x),(A,1,x) run it three times. Each row must hold
                // non-null values for all three keys.
                if (MATNR.equals(row.get("MATNR").toString()) && WERKS.equals(row.get("WERKS").toString()) && STLAL.equals(row.get("STLAL").toString())){
                    continue;
                }
                MATNR = row.get("MATNR").toString();
                WERKS = row.get("WERKS").toString();
                STLAL = row.get("STLAL").toString();
                this.runQuery(row, query);
            }
        }
    }

}
