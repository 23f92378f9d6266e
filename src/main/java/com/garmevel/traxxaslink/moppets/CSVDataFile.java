/*
 * Collects one sample array per data type name and writes them as a CSV file in the app's internal
 * files directory. Callers add arrays with addSample and then call writeWithFilepath. Each column
 * is a type and each row is a sample index. The first column is a timestamp derived from the row
 * index at 0.1 s per row. Arrays shorter than the longest one leave empty cells once they run out.
 */
package com.garmevel.traxxaslink.moppets;

import com.garmevel.traxxaslink.MainActivity;
import com.garmevel.traxxaslink.MainViewModel;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class CSVDataFile {

    // the instance variables
    private final HashMap<String, Object[]> _dataDict;

    public CSVDataFile( ) {
        _dataDict = new HashMap<>();
    }

    public void addSample( Object[] data, String datatype )
    {
        if( data == null )
            return;

        // A second array under the same type replaces the first; null arrays are dropped above, so
        // stored arrays are never null.
        _dataDict.put(datatype, data );
    }

    public void writeWithFilepath( String filename ) throws IOException
    {
        if( filename == null || filename.isEmpty() )
            return;

        try {
            // Nothing is written while no main activity is available, even though the path itself
            // comes from the application.
            MainActivity mainActivity = MainViewModel.i.getMainActivity();
            if( mainActivity == null )
                return;

            // Both loops below walk this same key set, so header order and cell order match;
            // HashMap order is otherwise unspecified.
            Set<String>datatypes = _dataDict.keySet();

            String filepath = MainViewModel.i.getApplication().getFilesDir().getAbsolutePath() + "/" + filename;
            // Passing false truncates any existing file with this name instead of appending.
            FileWriter fileOutputStream = new FileWriter(filepath, false);
            PrintWriter p = new PrintWriter(fileOutputStream);       // for formatted output
            p.append("timestamp");
            // The row count is the length of the longest array; for example, arrays of 5 and 12
            // samples give 12 rows.
            int vectorLength = 0;

            // write the datatype headers
            for( String datatype : datatypes ) {
                p.append(String.format(",%s", datatype));
                // record the longest vector
                Object[] v = (Object[]) _dataDict.get(datatype);
                int n = (v == null) ? 0 : v.length;
                if (n > vectorLength) {
                    vectorLength = n;
                }
            }

            p.write("\n");

            // write out a line of data
            for( int i = 0; i < vectorLength; i++ ) {
                // Row 25 gets timestamp 2.500, matching a 0.1 s sampling period.
                p.append(String.format(Locale.US,"%1.3f", (float) i / 10.0f));

                for( String datatype : datatypes ) {
                    Object[] v = _dataDict.get(datatype);
                    if( v == null || v.length <= i ) {
                        p.append(",");
                    } else {
                        // Numbers print with three decimals in US locale, so the decimal separator
                        // is always a dot and commas stay the only field separator.
                        Object val = v[i];
                        if( val instanceof Number )
                            p.append(String.format(Locale.US,",%1.3f", ((Number) val).floatValue() ));
                        else if( val instanceof AngleValue ) {
                            // Composite values go in parentheses with slash separators so each
                            // stays within one CSV cell.
                            AngleValue av = (AngleValue)val;
                            p.append(String.format(Locale.US,",(%1.3f/%1.3f)", av.angleX, av.angleY ));
                        }
                        else if( val instanceof AccelValue ) {
                            AccelValue av = (AccelValue)val;
                            p.append(String.format(Locale.US,",(%1.3f/%1.3f/%1.3f)", av.accelX, av.accelY, av.accelZ ));
                        }
                        else
                            p.append(",");
                    }
                }
                p.write("\n");
            }
            p.close();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing or unwritable path is logged and then rethrown to the caller.
            throw e;
        }
    }
}
