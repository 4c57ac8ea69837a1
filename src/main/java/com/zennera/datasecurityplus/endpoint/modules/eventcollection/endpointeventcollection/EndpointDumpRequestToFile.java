/*
 * Stores endpoint event maps as three-line text files and reads them back. WriteToFile writes the
 * metadata JSON, the profile type and the report JSON on separate lines, using a file name built
 * from a counter. ReadFromFile parses such a file, then deletes it, or moves it into the old_data
 * folder when the file cannot be used. The static block creates that folder under
 * server.home/Tmp/endpoint_event_temp when the class loads. The name counter is shared by all
 * threads and is guarded by COUNT_LOCK.
 */
package com.zennera.datasecurityplus.endpoint.modules.eventcollection.endpointeventcollection;

import com.manageengine.dsp.framework.constants.LoggerConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class EndpointDumpRequestToFile
{
    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
	/**
	 * Shared counter for file names; it is read and changed only while COUNT_LOCK is held.
	 */
	private static Integer countIncrementer = 0;
	private static final Object COUNT_LOCK = new Object();
	
	static
	{
		try
		{
			// ReadFromFile moves unusable files into an old_data folder next to them, so this
			// folder has to exist before the first failed read. Failures here are only logged.
			String oldDataPath = System.getProperty("server.home") + File.separator + "Tmp" + File.separator + "endpoint_event_temp" + File.separator + "old_data";
			File oldDataFolder = new File(oldDataPath);
			
			if(!oldDataFolder.exists())
			{
				if(oldDataFolder.mkdirs())
				{
					LOGGER.log(Level.INFO,"EndpointDumpRequestToFile --> old_data folder created!");
				}
				else
				{
					LOGGER.log(Level.SEVERE,"EndpointDumpRequestToFile --> old_data folder creation failed!");
				}
			}
			else
			{
				LOGGER.log(Level.INFO,"EndpointDumpRequestToFile --> old_data folder already exists!");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE,"EndpointDumpRequestToFile --> exception creating old_data folder ",e);
		}
	}
	
	public static String WriteToFile(HashMap<String,Object> dataMap, File tmpFolder)
	{
		// The helper returns only the bare file name, so the folder is added here. The path is
		// returned even when the write failed and the file was deleted.
		return tmpFolder+File.separator+WriteToFileAndReturn(dataMap, tmpFolder);
	}
	
	private static String WriteToFileAndReturn(HashMap<String,Object> dataMap, File tmpFolder)
	{
		String gotfileName = null;
		try
		{
			int count;
			synchronized (COUNT_LOCK)
			{
				// The counter runs 1, 2, …, 99999, 0, 1. Together with the millisecond timestamp,
				// names stay distinct unless 100000 files are written within one millisecond.
				countIncrementer = (countIncrementer + 1) % 100000;
				count = countIncrementer;
			}
			
			// Example: time 5000 and count 42 give the name 5000size42temp.txt.
			gotfileName = System.currentTimeMillis()+"size"+count+"temp.txt";
			String fileName=tmpFolder+File.separator+gotfileName;
			
			try(PrintStream printStream = new PrintStream(Files.newOutputStream(Paths.get(fileName))))
			{
				JSONObject metaData = (JSONObject)dataMap.get("Meta_Data");
				JSONObject report = (JSONObject) dataMap.get("Report_Data");
				
				printStream.println(metaData.toString());
				printStream.println((String)dataMap.get("ProfileType"));
				printStream.println(report.toString());
				
				printStream.flush();
			}
			catch (Exception e) {
			    // A partly written file is removed so that no truncated record is left in the
			    // folder.
			    LOGGER.log(Level.SEVERE,"Exception in Enp WriteToFileAndReturn.. Going to delete the file : ",e);
			    File retry = new File(fileName);
			    if(retry.exists() && retry.delete()) {
			        LOGGER.log(Level.SEVERE,"Deleted (enp) "+fileName);
			    }
            }
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE,"Exception in Enp WriteToFileAndReturn : ",e);
		}
		return gotfileName;
	}
	
	public static HashMap<String,Object> ReadFromFile(String fileName)
	{
		HashMap<String,Object> dataMap = null;
		// Files whose names end in _Old are not parsed; they are kept and moved instead of
		// deleted.
		boolean toDelete = true, isOldFile = fileName.endsWith("_Old");
		try(BufferedReader br = new BufferedReader(new FileReader(fileName)))
		{
			String line = br.readLine();
			// An empty file returns null, and because toDelete is still true, the file is deleted.
			if (line != null)
            {
			    if(isOldFile) {
			        toDelete = false;
			    } else {
    				try {
                        dataMap = new HashMap<String,Object>(3);
                        dataMap.put("Meta_Data", new JSONObject(line));
                        dataMap.put("ProfileType", br.readLine());
                        dataMap.put("Report_Data", new JSONObject(br.readLine()));
                        // A usable file has exactly three lines. A fourth line rejects the whole
                        // file and keeps it.
                        line = br.readLine();
                        if (line != null) {
                            dataMap = null;
                            toDelete = false;
                        }
                    }
                    catch (JSONException e) {
                        dataMap = null;
                        toDelete = false;
                    }
			    }
            }
		}
		catch (IOException e)
        {
            LOGGER.log(Level.SEVERE,"IOException in Enp ReadFromFile : ",e);
            toDelete = false;
            dataMap = null;
        }
		catch (Exception e) 
		{
			// Any other exception returns null and leaves toDelete unchanged, so a file without
			// the _Old suffix is deleted.
			LOGGER.log(Level.SEVERE,"Exception in Enp ReadFromFile : ",e);
			dataMap = null;
		}
		
		// Files that could not be processed are kept in old_data with an "_Old" suffix
		try {
            File file = new File(fileName);
            if(file.exists()) {
                // If deletion fails, the else branch moves the file instead. The _Old suffix is
                // added only once, so a file that already has it keeps its name.
                if(toDelete && file.delete()) {
                    LOGGER.log(Level.FINE,"The file "+fileName+"  has been deleted (enp)");
                } else {
                    String movePath = file.getParent()+File.separator+"old_data"+File.separator+file.getName()+(isOldFile ? "":"_Old");
                    if(file.renameTo(new File(movePath))) {
                        LOGGER.log(Level.FINE,"The file "+fileName+"  has been moved and renamed (enp)");
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception : ",e);
        }
		return dataMap;
	}
}
