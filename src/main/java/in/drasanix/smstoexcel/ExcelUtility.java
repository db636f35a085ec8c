/*
 * Builds a legacy .xls workbook of SMS records with Apache POI and writes it into the SmsToExcel
 * folder of external storage. saveExcelFile first checks the storage state through the two helper
 * methods. It then fills one sheet with a header row and one row per SmsInfo, writes the file, and
 * returns its absolute path. It returns null when storage is unusable or the write fails.
 */
package in.drasanix.smstoexcel;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelUtility {

	/*******************************************************************************
	 * Method checks if the external storage is mounted read only
	 * 
	 * @return boolean
	 ******************************************************************************/
	public static boolean isExternalStorageReadOnly() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	/*******************************************************************************
	 * Method checks if the external storage is available for read and write
	 * 
	 * @return boolean
	 ******************************************************************************/
	public static boolean isExternalStorageAvailable() {
		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null without touching the disk unless the storage state is exactly MEDIA_MOUNTED;
	 * the context argument is not read here.
	 */
	public static String saveExcelFile(Context context, ArrayList<SmsInfo> smsList, String fileName) throws IOException {

		// check if available and not read only
		if (!isExternalStorageAvailable() || isExternalStorageReadOnly()) {
			return null;
		}

		// creating a new workbook
		Workbook wb = new HSSFWorkbook();
		Cell cell = null;

		// creating a new sheet
		Sheet sheet = wb.createSheet("Sms Backup");

		// creating a row object
		Row row = sheet.createRow(0);

		// creating cells for each row
		cell = row.createCell(0);
		cell.setCellValue("S No");
		cell = row.createCell(1);
		cell.setCellValue("Name");
		cell = row.createCell(2);
		cell.setCellValue("Mobile Number");
		cell = row.createCell(3);
		cell.setCellValue("Date");
		cell = row.createCell(4);
		cell.setCellValue("Message Body");

		// POI column widths are in 1/256ths of a character, so 15*100 = 1500 is about 5.9
		// characters wide, and the later 5000, 7000 and 12500 give roughly 19.5, 27.3 and 48.8
		// characters.
		sheet.setColumnWidth(0, (15 * 100));

		sheet.setColumnWidth(1, (50 * 100));
		sheet.setColumnWidth(2, (50 * 100));
		sheet.setColumnWidth(3, (70 * 100));
		sheet.setColumnWidth(4, (125 * 100));

		// Row 0 holds the header, so message i lands in row i+1; an empty list leaves a sheet with
		// only the header.
		int rowIndex = 1;
		for (int i = 0; i < smsList.size(); i++) {
			// getting data to insert in row
			SmsInfo smsInfo = smsList.get(i);

			row = sheet.createRow(rowIndex);
			cell = row.createCell(0);
			cell.setCellValue(smsInfo.getSno());
			cell = row.createCell(1);
			cell.setCellValue(smsInfo.getName());
			cell = row.createCell(2);
			cell.setCellValue(smsInfo.getPhonenumber());
			cell = row.createCell(3);
			cell.setCellValue(smsInfo.getDate());
			cell = row.createCell(4);
			cell.setCellValue(smsInfo.getBody());

			rowIndex++;
		}

		// create the file on external storage
		File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SmsToExcel/");
		// A failed mkdirs is only logged; the FileOutputStream below then throws and the method
		// returns null.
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

		FileOutputStream fileOut = null;
		try {
			// FileOutputStream truncates an existing file, so a second export with the same name
			// replaces the first one's content.
			fileOut = new FileOutputStream(file);
			wb.write(fileOut);
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} // catch block ends

		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			// Runs after the success return and after both error returns; a failing close is
			// ignored because the returned path or null is already decided.
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (Exception e1) {
				}
			}
		}

	}// method ends

}// class ends
