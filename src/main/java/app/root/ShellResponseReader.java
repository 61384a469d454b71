package app.root;

import android.util.Log;

import app.shell.util.DebugConfig;
import app.shell.util.ShellCommands;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Wraps one command in a script file that sends its output to a sibling file, and reads that
 * output back line by line.
 */
final class ShellResponseReader {
	private static final boolean debugEnabled = DebugConfig.isEnabled();
	
	private BufferedReader reader = null;
	private File inputFile = null;
	private File outputFile = null;
	
	private void prepareFiles(File cmdFile, File cacheDir) {
		try {
			// Both files sit beside the command path, with the suffixes "_w" (script) and "_o"
			// (output). An existing file is reused and only logged.
			inputFile = new File(cmdFile.getAbsolutePath().trim()+"_w");
			if(!inputFile.createNewFile()) {
				Log.w("sampleroot-svc", "[ResponsReader] File already exist: ["+ inputFile.getAbsolutePath() +"]");
			}
			ShellCommands.setPermissions(inputFile, true, true, false);
			
			outputFile = new File(cmdFile.getAbsolutePath().trim()+"_o");
			if(!outputFile.createNewFile()) {
				Log.w("sampleroot-svc", "[ResponsReader] File already exist: ["+ outputFile.getAbsolutePath() +"]");
			}
			ShellCommands.setPermissions(outputFile, true, true, false);
			
			// If any step throws, the reader stays null, so readLine returns null from then on.
			reader = new BufferedReader(new FileReader(outputFile));
		} catch (IOException ioe) {
			Log.w("sampleroot-svc", "[ResponsReader] Create IOStream: Error["+ ioe.getLocalizedMessage() +"]");
			
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException ioe2) {}
			}
		}
	}
	
	ShellResponseReader(String cmdFilePath, File packageCacheFileDir) {
		String cmdRepaced = cmdFilePath;
		
		// Strip a trailing newline and a trailing background marker
		if(cmdRepaced.endsWith("\n")) {
			// For example, "cmd &\n" loses the newline here and the '&' below, leaving "cmd ".
			cmdRepaced = cmdRepaced.substring(0, cmdRepaced.lastIndexOf('\n'));
		}
		// This cuts at the last '&' anywhere in the string, not only a trailing one.
		final int posBg = cmdRepaced.lastIndexOf('&');
		if(posBg != -1) {
			cmdRepaced = cmdRepaced.substring(0, posBg); 
		}
		prepareFiles(new File(cmdRepaced), packageCacheFileDir);
		
		// The command's output is framed by Started and Finished lines. The first echo truncates
		// the output file and the later lines append to it.
		String cmdInner = "echo '["+ cmdRepaced +"] Response Started' > "+ getOutputPath() +" \r\n";
		cmdInner += (cmdRepaced +" >> ");
		cmdInner += (getOutputPath() +" \r\n");
		cmdInner += ("echo '["+ cmdRepaced +"] Response Finished' >> "+ getOutputPath() +" \r\n");
		
		try {
			ShellCommands.writeFile(getInputFile().getAbsolutePath(), cmdInner);
		} catch (IOException ioe) {
			Log.w("sampleroot-svc", "[ResponsReader] Exec Error: "+ ioe.getLocalizedMessage());
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		cleanup();
		
		if(debugEnabled) {
			Log.i("sampleroot-svc", "[ResponsReader] Finalized");
		}
		super.finalize();
	}

	/**
	 * Every step checks for null or existence first, so repeated calls only repeat the checks.
	 */
	protected void cleanup() {
		if(reader != null) {
			try {
				reader.close();
				if(debugEnabled) Log.i("sampleroot-svc", "[ResponsReader] Destroyed");
			} catch(IOException ioe) {}
		}
		
		if((inputFile != null) && inputFile.exists()) {
			if(!inputFile.delete()) {
				Log.w("sampleroot-svc", "[ResponsReader] Remove File Failed ["+ inputFile.getAbsolutePath() +"]");
			}
		}
		if((outputFile != null) && outputFile.exists()) {
			if(!outputFile.delete()) {
				Log.w("sampleroot-svc", "[ResponsReader] Remove File Failed ["+ outputFile.getAbsolutePath() +"]");
			}
		}
	}
	
	protected File getInputFile() {
		return inputFile;
	}
	
	protected String getInputPath() {
		return inputFile.getAbsolutePath();
	}
	
	/**
	 * Returns the next trimmed line. Returns null at end of file, on a read error, or when no
	 * reader was opened. Reads are serialized on the reader.
	 */
	protected String readLine() {
		String oneLine = null;
		if(reader != null) {
			synchronized (reader) {
				try {
					oneLine = reader.readLine();
					if(debugEnabled) Log.i("sampleroot-svc", "[ResponsReader] Read: <"+ oneLine +">");
				} catch (IOException ioe) {
					Log.w("sampleroot-svc", "Read Nac Comand Response: Error["+ ioe.getLocalizedMessage() +"]");
				}
			}
		}
		return oneLine==null ? null : oneLine.trim();
	}

	protected String getOutputPath() {
		return outputFile.getAbsolutePath();
	}
}
