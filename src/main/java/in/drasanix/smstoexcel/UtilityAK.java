/*
 * Writes SMS records as CSV with opencsv into the SmsToCSV folder of external storage and returns
 * the file's absolute path, or null if writing fails. A header row comes first, then one row per
 * SmsInfo in the order number, date, name, phone number, body. A failed mkdirs or createNewFile is
 * only logged; the writer then throws and null is returned.
 */
package in.drasanix.smstoexcel;

import android.os.Environment;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class UtilityAK {

    public static String writeToFileCSV(String fileName, ArrayList<SmsInfo> smsList) {

        File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SmsToCSV/");

        if (!path.exists()) {
            if (!path.mkdirs()) {
                L.m("could not create the directories");
            }
        }

        File file = new File(path, fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String csv = file.getAbsolutePath();

        try {

            CSVWriter csvWrite;
            // The file was created just above, so this branch is normally taken and FileWriter
            // opens in append mode. An existing file with this name gets another header and set of
            // rows after its old content.
            if (file.exists() && !file.isDirectory()) {
                csvWrite = new CSVWriter(new FileWriter(csv, true));
            }

            else {
                csvWrite = new CSVWriter(new FileWriter(csv));
            }

            // write first row
            String[] data = new String[] { "Sno", "Date", "Contact Name", "Number", "SMS Body" };
            csvWrite.writeNext(data);


            for (int i = 0; i < smsList.size(); i++) {
                SmsInfo smsInfo = smsList.get(i);

                data = new String[] { String.valueOf(smsInfo.getSno()), smsInfo.getDate(), smsInfo.getName(),
                        smsInfo.getPhonenumber(), smsInfo.getBody() };
                csvWrite.writeNext(data);

            }// for loop ends

            // Closing flushes the writer's buffered rows; the path is returned only after this
            // succeeds.
            csvWrite.close();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return csv;
    }// method ends

}// class ends
