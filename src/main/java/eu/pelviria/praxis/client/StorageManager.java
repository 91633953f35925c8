package eu.pelviria.praxis.client;

import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.Facade_xml;
import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.PraxisPreferences;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.core.execution.ExecutionID;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

/**	This class is a singleton that offers the services
	related to the storage of workflows and their results.
	
	<h2>Architecture</h2>
	At the root of the workspace, directories and files are organised as follows.
	<p/>
	For each workflow named {@code WF_NAME}, this class creates a directory named after the
	workflow: <code>WF_NAME</code>
	In this directory is a subfolder {@code current}&nbsp;for the latest version of the workflow,
	and a subfolder for each execution, named after the execution ID.
	<p/>
	<code>current</code> contains a single workflow file {@code WF_NAME} followed by the configured file extension.
	Each execution sub-folder contains the files produced by the execution. It also contains two files:
	<ul>
	<li>{@code praxis_serialized_result.xml} contains the execution data: execution status, execution id, etc.
	<li>a copy of the workflow as valid at the time of the execution.
	</ul>
	<p/>
	The list of workflows and the serialized results are loaded into in-memory data structures, initialised at the
	first call to access the filesystem.
	<p/>
	Listeners can register to this class to be warned when important events occur.
*/
public class StorageManager extends ServerToClientEvent.ServerToClientEventAdapter
{
	private static final String	CURRENT = "current";
	
	public static final String SERIALIZED_RESULT_FILENAME = "praxis_serialized_result.xml";
	
	/*	*******************************************************************************
		Do not use directly.
		Use paths() method to access this field so the initiating code is called correctly.
	*/
	private static List<File> paths_DO_NOT_USE_DIRECTLY_SEE_IMPLEMENTATION_COMMENT_ON_TOP=null;
	
	private static List<File> reservedNames = new ArrayList<File>();
	
	/*	*******************************************************************************
		Do not use directly.
		Use results() method to access this field so the initiating code is called correctly.
	*/
	private static HashMap<File,ArrayList<Result>> results_DO_NOT_USE_DIRECTLY_SEE_IMPLEMENTATION_COMMENT_ON_TOP = new HashMap<File,ArrayList<Result>>();
	
	/**	<code>listeners</code> contains all the listeners that are warned when an important event occurs.
	*/	
	private static ArrayList<StorageListener> listeners = new ArrayList<StorageListener>();
	
	/**
		The instance of the storage manager.
		This attribute is public, please access it with <code>StorageManager.singleton</code>.
	*/
	public final static StorageManager singleton = new StorageManager();

	/**
		<code>requestFullResultAtEndOfExecution</code> is used by the listener to ask for the 
		full result when the execution ends.
		By default, its value is <code>true</code>, meaning that all results are downloaded.
	*/
	public static boolean requestFullResultAtEndOfExecution = true;
	
	/**
		<code>storeReceivedExecutionResults</code> is used to accept or reject received execution results.
		By default, its value is <code>true</code>, meaning that all received results are accepted.
	*/
	public static boolean storeReceivedExecutionResults = true;
	
	/**
		<code>delegate</code> is the delegate of the storage manager.
	*/
	private static StorageManagerDelegateInterface delegate = new DefaultStorageManagerDelegate();
	
	//////////////////////////////////////////////////////////////////////////////////////////////

	private static synchronized void init()
	{
		// Lazy initialisation guard: a non-null paths list means the workspace has already been
		// scanned. paths() and results() both test this same field, so results() must not be read
		// before this scan has run.
		if(StorageManager.paths_DO_NOT_USE_DIRECTLY_SEE_IMPLEMENTATION_COMMENT_ON_TOP!=null) return;
		
		File[] dirs = PraxisPreferences.workspace().listFiles();
		StorageManager.paths_DO_NOT_USE_DIRECTLY_SEE_IMPLEMENTATION_COMMENT_ON_TOP = new ArrayList<File>();
		// listFiles() returns null when the workspace is not a readable directory, and this loop
		// then throws NullPointerException. Every entry at the workspace root that is a directory,
		// except "tmp", is treated as a candidate workflow directory.
		for (File dir : dirs)
		{
		  if (!dir.isDirectory())
			{
				continue;
			}
			String filename = dir.getName();
			if (filename.equals("tmp"))
			{
				continue;
			}
			
			String[] dirs_to_examine = dir.list();

			if (dirs_to_examine == null) continue;
			for (String dir_to_examine : dirs_to_examine)
			{
				if (!new File(dir, dir_to_examine).isDirectory())
				{
					continue;
				}
				try
				{
					// Each subdirectory, "current" or an execution folder, must hold exactly one
					// readable workflow file. A subdirectory that fails this check is logged and
					// skipped, so it adds neither a path nor a result.
					checkWorkflowInDir(new File(dir, dir_to_examine));
				}
				catch (InvalidXMLException e)
				{
					Log.log.warning("Invalid workflow in directory: "+new File(dir,dir_to_examine).getName()+": "+(e.getMessage()!=null ? e.getMessage() : "<unknown reason>\n"));
					continue;
				}
				catch (IllegalArgumentException iae)
				{
					Log.log.warning("Invalid workflow in directory: "+new File(dir,dir_to_examine).getName()+": "+(iae.getMessage()!=null ? iae.getMessage() : "<unknown reason>\n"));
					continue;
				}
			
				// A valid "current" folder is enough to register the workflow directory even when
				// it has no results. The contains() check keeps the directory from being listed
				// twice when execution folders also register it.
				if (CURRENT.equals(dir_to_examine))
				{
					if (!StorageManager.paths_DO_NOT_USE_DIRECTLY_SEE_IMPLEMENTATION_COMMENT_ON_TOP.contains(dir))
					{
					  StorageManager.paths_DO_NOT_USE_DIRECTLY_SEE_IMPLEMENTATION_COMMENT_ON_TOP.add(dir);
					}
					continue;
				}

				// Any other subdirectory is treated as an execution folder. It counts only if it
				// holds a readable serialized result file, and the workflow directory is
				// registered on the first such result.
				Result result = resultInDir(new File(dir, dir_to_examine));
				if (result != null)
				{
					if (!StorageManager.paths_DO_NOT_USE_DIRECTLY_SEE_IMPLEMENTATION_COMMENT_ON_TOP.contains(dir))
					{
						StorageManager.paths_DO_NOT_USE_DIRECTLY_SEE_IMPLEMENTATION_COMMENT_ON_TOP.add(dir);
					}
					// Results are keyed by the workflow directory, not by the execution folder.
					// They are appended in listing order and are not sorted here; getResults()
					// does the sorting.
					ArrayList<Result> workflow_results = StorageManager.results_DO_NOT_USE_DIRECTLY_SEE_IMPLEMENTATION_COMMENT_ON_TOP.get(dir);
					if (workflow_results==null)
					{
						workflow_results = new ArrayList<Result>();
					}
					workflow_results.add(result);
					StorageManager.results_DO_NOT_USE_DIRECTLY_SEE_IMPLEMENTATION_COMMENT_ON_TOP.put(dir, workflow_results);
				}
			}
		}
	}
	
	private static List<File> paths()
	{
		if (StorageManager.paths_DO_NOT_USE_DIRECTLY_SEE_IMPLEMENTATION_COMMENT_ON_TOP==null)
		{
			StorageManager.init();
		}
		return StorageManager.paths_DO_NOT_USE_DIRECTLY_SEE_IMPLEMENTATION_COMMENT_ON_TOP;
	}
	
	private static HashMap<File,ArrayList<Result>> results()
	{
		// This tests the paths field on purpose, because the results map is created eagerly and
		// never null. Only the paths field records whether init() has run.
		if (StorageManager.paths_DO_NOT_USE_DIRECTLY_SEE_IMPLEMENTATION_COMMENT_ON_TOP==null)
		{
			StorageManager.init();
		}
		return StorageManager.results_DO_NOT_USE_DIRECTLY_SEE_IMPLEMENTATION_COMMENT_ON_TOP;
	}
	
	public static void setDelegate(StorageManagerDelegateInterface _delegate)
	{
		// A null delegate falls back to the default, which rejects every unknown result, so the
		// delegate field is never null.
		if (_delegate==null)
		{
			_delegate = new DefaultStorageManagerDelegate();
		}
		delegate = _delegate;
	}
	
	private static File workflowFileInDir(File dir)
	throws IllegalArgumentException
	{
		// filter file names according to file extension
		String[] workflowFiles = dir.list(new FilenameFilter(){

			@Override 
			public boolean accept(File directory, String name)
			{
				if (name.endsWith(Configuration.get("file_extension")) && (new File(directory, name).isFile()))
				{
					return true;
				}
				
				return false;
			}
		});
		// exactly one workflow file is expected
		if (workflowFiles==null || workflowFiles.length==0 || workflowFiles.length > 1)
		{
			throw new IllegalArgumentException();
		}
		
		return new File(dir, workflowFiles[0]);
	}
	
	private static void checkWorkflowInDir(File dir)
	throws IllegalArgumentException, InvalidXMLException
	{
		File workflowFile = workflowFileInDir(dir);
		// This only checks that the file parses; the result is discarded, and InvalidXMLException
		// propagates to the caller.
		Workflow.readWorkflowFile(workflowFile); // just check it can be read
	}
	
	private static Workflow workflowInDir(File dir, Workflow.XMLWarnings warnings, boolean executed)
	throws IllegalArgumentException, InvalidXMLException
	{
		File workflowFile = workflowFileInDir(dir);
		return new Workflow(workflowFile, warnings, executed);
	}

	private static Result resultInDir(File dir)
	{
		File psrFile = new File(dir, SERIALIZED_RESULT_FILENAME);
		try
		{
			// A missing result file gives null silently. Any failure while reading the file is
			// logged and also gives null, so one corrupt execution folder does not stop the
			// workspace scan.
			if (!psrFile.isFile()) return null;
			return new Result(psrFile);
		}
		catch (Exception e)
		{
			Log.log.warning("Invalid result in directory: "+dir.getName()+": "+(e.getMessage()!=null ? e.getMessage() : "<unknown reason>"));
			return null;
		}
	}
	
	/**
		Returns the path of the directory related to the given workflow name.
	*/
	public static String rootWorkflowDirectoryPath(String name)
	{
		// The name is joined to the path as given, with no checks. A name holding separators
		// therefore points outside a single workspace entry.
		return (PraxisPreferences.workspace().getPath()+File.separator+name);
	}

	private static File currentWorkflowDirectory(String name)
	{
		return new File(rootWorkflowDirectoryPath(name),CURRENT);
	}
	
	/**
		Returns the path of the directory related to the workflow name and workflow execution ID.
	*/
	public static String resultDirectory(String name, ExecutionID ID)
	{
		return PraxisPreferences.workspace().getPath()+File.separator+name+File.separator+ID.dumpID();
	}

	/*	*******************************************************************************
		
		METHODS RELATED TO WORKFLOWS
	*/
	
	/**
		Returns a string array with the names of the workflows managed by this class,
		including the reserved names.
	*/
	public synchronized static String[] getAllWorkflowsNames()
	{
		// The returned array lists names backed by a directory first, in list order, then reserved
		// names. It is not sorted.
		String[] all = new String[StorageManager.paths().size()+StorageManager.reservedNames.size()];
		for(int i=0; i<StorageManager.paths().size(); i++)
		{
			all[i] = StorageManager.paths().get(i).getName();
		}
		for(int i=0; i<StorageManager.reservedNames.size(); i++)
		{
			all[i+StorageManager.paths().size()] = StorageManager.reservedNames.get(i).getName();
		}
		return all;
	}

	/**
		Returns a string array with the names of the workflows managed by this class,
		sorted in alphabetical order.
	*/
	public synchronized static String[] getWorkflowsNames()
	{
		String [] names = new String[StorageManager.paths().size()];
		for(int i=0;i<StorageManager.paths().size();i++)
		{
			names[i] = StorageManager.paths().get(i).getName();
		}
		Arrays.sort(names);
		return names;
	}
	
	/**
		Mark the given name as used by this class, so that the method <code>getAllWorkflowsNames()</code>
		takes it into account even if no workflow of that name exists so far.
		Returns <code>true</code> if the name is not already in use, false otherwise.
	*/
	public synchronized static boolean reserveName(String name)
	{
		// Reserved names and existing workflow names share one namespace, so a name can be
		// reserved only when neither list already holds it.
		if (Arrays.asList(StorageManager.getAllWorkflowsNames()).contains(name)) return false;
		File reserved = new File(rootWorkflowDirectoryPath(name));
		// Names are stored as File objects so that forgetName(), storeWorkflow() and
		// deleteWorkflow() can compare them with workflow directories by File equality.
		reservedNames.add(reserved);
		return true;
	}
	
	/**	
		If the given name has previously been reserved by the reserveName method, <code>forgetName</code> forgets about it 
		and returns <code>true</code> ; it returns <code>false</code> otherwise.
	*/
	public synchronized static boolean forgetName(String name)
	{
		return reservedNames.remove(new File(rootWorkflowDirectoryPath(name)));
	}

	/**
		Saves the workflow into the filesystem.
	*/
	public synchronized static void storeWorkflow(Workflow workflow)
	throws IOException 
	{
		File workflow_dir = new File(rootWorkflowDirectoryPath(workflow.getName()));
		File current_workflow = currentWorkflowDirectory(workflow.getName());
		if (!current_workflow.exists())
		{
			if (!current_workflow.mkdirs())
			{
				throw new IOException("Unable to create dir "+current_workflow);
			}
		}

		workflow.save(new File(current_workflow, workflow.getName()+Configuration.get("file_extension")), true);

		// Once saved, a name is backed by a real directory and stops being a reservation. This
		// keeps it from appearing twice in getAllWorkflowsNames().
		reservedNames.remove(workflow_dir);
		if (!paths().contains(workflow_dir))
		{
			paths().add(workflow_dir);
			notifyListenersWorkflowAdded(workflow.id());
		}
		else
		{
			notifyListenersWorkflowModified(workflow.id());
		}
	}
	
	/**
		Returns the workflow with the given name.
	*/
	public synchronized static Workflow getWorkflow(String workflowName, Workflow.XMLWarnings warn)
	throws InvalidXMLException, IllegalArgumentException
	{
		return StorageManager.workflowInDir(StorageManager.currentWorkflowDirectory(workflowName),warn, false);
	}
	
	/**
		Deletes the workflow and associated ressources (results) from the file system.
	*/
	public synchronized static void deleteWorkflow(WorkflowID workflowID, String name)
	{
		File workflow_directory = new File(rootWorkflowDirectoryPath(name));
		paths().remove(workflow_directory);
		results().remove(workflow_directory);
		forgetName(name);
		// The in-memory entries, results included, and the reservation are dropped before the
		// files are deleted.
		Utile.deleteRecursively(workflow_directory);
		notifyListenersWorkflowDeleted(workflowID);
	}

	/**
		Deletes a result previously received or created (executed).
	*/
	public synchronized static void deleteResult(String workflowName, Result resultToDelete)
	{
		String resultDirectory = resultDirectory(workflowName, resultToDelete.executionID());
		Utile.deleteRecursively(new File(resultDirectory));
		ArrayList<Result> results = results().get(new File(StorageManager.rootWorkflowDirectoryPath(workflowName)));
		// The get() above returns null when the workflow has no results, and there is then
		// nothing to remove. Listeners receive a null result and index -1, as
		// StorageListenerAdapter.resultDeleted documents.
		if (results!=null && results.remove(resultToDelete))
		{
			notifyListenersResultDeleted(resultToDelete.workflowID(),null,-1);
		}
	}
	
	public synchronized static void deleteAllResults(WorkflowID workflowID)
	{
		ArrayList<Result> results = results().get(new File(StorageManager.rootWorkflowDirectoryPath(workflowID.name())));
		// A workflow without results has nothing to delete.
		if (results==null)
		{
			return;
		}
		for (Result resultToDelete : results)
		{
			String resultDirectory = StorageManager.resultDirectory(workflowID.name(), resultToDelete.executionID());
			Utile.deleteRecursively(new File(resultDirectory));
		}
		results().remove(new File(rootWorkflowDirectoryPath(workflowID.name())));
		notifyListenersResultDeleted(workflowID,null,-1);
	}
	
	public synchronized static boolean hasResults(String workflowName)
	{
		ArrayList<Result> results = StorageManager.results().get(new File(StorageManager.rootWorkflowDirectoryPath(workflowName)));
		if (results!=null && !results.isEmpty())
		{
			return true;
		}
		return false;
	}

	/**
		Renames the given workflow to the given name.
		Workflow and associated results are updated.
		The method return true if the renaming succeeded,
		false otherwise.
	*/
	public synchronized static boolean renameWorkflow(Workflow workflow, String newName)
	{
		String oldName = workflow.getName();
		
		File oldWFDir = new File(rootWorkflowDirectoryPath(oldName));
		File newWFDir = new File(rootWorkflowDirectoryPath(newName));

		// A workflow that was never saved has no directory, so only its reservation moves to the
		// new name. The old reservation is released only after the new name has been obtained.
		if (!oldWFDir.isDirectory())
		{
			if (!StorageManager.reserveName(newName)) return false;
			StorageManager.forgetName(oldName);
			workflow.setName(newName);
			return true;
		}
		
		File oldCurrentDir = new File(oldWFDir, CURRENT);
		
		String file_ext = Configuration.get("file_extension");
		// The workflow file is renamed inside "current" before the directory itself is moved. If
		// the directory move then fails, the file takes its old name back.
		if (!workflowFileInDir(oldCurrentDir).renameTo(new File(oldCurrentDir, newName+file_ext)))
		{
			return false;
		}
		if (!oldWFDir.renameTo(newWFDir))
		{
			(new File(oldCurrentDir, newName+file_ext)).renameTo(new File(oldCurrentDir, oldName+file_ext));
			return false;
		}
		
		workflow.setName(newName);
		try
		{
			// storeWorkflow() writes the file again under the new name and registers newWFDir.
			// Because newWFDir is not in paths() yet, listeners receive workflowAdded for the new
			// name here and workflowModified below.
			storeWorkflow(workflow);
		}
		catch (IOException e)
		{
			paths().remove(newWFDir);
			// The rollback moves the directory back first. The file rename that follows uses paths
			// under the old directory, so it only works once this step has succeeded.
			newWFDir.renameTo(oldWFDir);
			(new File(oldCurrentDir, newName+file_ext)).renameTo(new File(oldCurrentDir, oldName+file_ext));
			return false;
		}
		paths().remove(oldWFDir);
		forgetName(oldName);
		// The result list moves to the new key even when it is null, so a null value may be stored
		// under newWFDir.
		ArrayList<Result> _results = results().remove(oldWFDir);
		results().put(newWFDir, _results);
		if (_results!=null && _results.size()>0)
		{
			for (Result result : _results)
			{
				// The stored results hold their own WorkflowID, and it must follow the rename.
				// Otherwise updateResultsMap(), which compares workflow IDs, would stop matching
				// them.
				result.workflowID().setName(newName);
			}
		}
		notifyListenersWorkflowModified(workflow.id());
		return true;
	}
	
	private synchronized static Result updateResultsMap(File workflowDirectory, Result result)
	{
		ArrayList<Result> workflow_results = results().get(workflowDirectory);
		if (workflow_results==null)
		{
			workflow_results = new ArrayList<Result>();
		}
		Result originalResult = null;
		for (Result r : workflow_results)
		{
			// A result is identified by both its execution ID and its workflow ID. When one
			// matches, the existing object is updated in place so that references already given to
			// listeners and callers see the new state.
			if (r.executionID().equals(result.executionID()) && r.workflowID().equals(result.workflowID()))
			{
				originalResult = r;
				break;
			}
		}
		if (originalResult!=null)
		{
			originalResult.shallowCopy(result);
		}
		else
		{
			originalResult = result;
			workflow_results.add(originalResult);
		}
		// The list is sorted again after every insert or update, and the instance returned is the
		// one held in the map, which may differ from the argument.
		Collections.sort(workflow_results, Result.DateComparator);
		results().put(workflowDirectory, workflow_results);
		
		return originalResult;
	}
	
	/*	*******************************************************************************
		
		METHODS RELATED TO EXECUTIONS AND RESULTS
	*/
		
	public static Result createExecution(Workflow workflow)
	throws IOException
	{
		// workflow IDs and creation
		WorkflowID workflowID = workflow.id();
		ExecutionID executionID = new ExecutionID();
		Result result = new Result(workflowID, executionID);
		result.setStatus(Result.Status.RUNNING);
		
		// preparing execution
		File executionDirectory = directoryForExecution(workflow.id(),result.executionID());
		// The prepared workflow is packed into this temporary archive. It is attached to the
		// result only after the map update, so a result merged into an existing entry still
		// receives the zip.
		final File zip = File.createTempFile("praxis_",".pxz");
		Log.log.finest("preparing workflow for execution");
		// The executed copy is serialised into the result, so the workflow as it was at launch can
		// be rebuilt later even if "current" changes.
		Workflow executedWorkflow = workflow.prepareWorkflowForExecution(zip, executionDirectory);
		Log.log.finest("Workflow ready for execution, zip size:"+zip.length());
		
		// update result object
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		executedWorkflow.save(baos,true);
		result.setWorkflowXML(baos.toByteArray());
		
		// update collections of results
		result = updateResultsMap(new File(rootWorkflowDirectoryPath(workflow.getName())), result);

		// notify listeners
		result.setZipFile(zip);
		notifyListenersResultAdded(workflowID, result);
		return result;
	}
	
	protected static boolean acceptResult(Result result)
	{
		// Known results are always accepted. Only results with no local counterpart go to the
		// delegate, which rejects them by default.
		if (getResult(result.workflowID(), result.executionID())==null)
		{
			return delegate.acceptUnknownResult(result);
		}

		return true;
	}
	
	private static Result updateResult(Result result, boolean notify_listeners)
	throws IOException
	{
		File executionDir = directoryForExecution(result.workflowID(),result.executionID());

		// The serialized file is written before the in-memory map is updated, so the next startup
		// scan finds this execution folder.
		Facade_xml.write(result.toXMLDocument(), new File(executionDir, SERIALIZED_RESULT_FILENAME));

		result = updateResultsMap(executionDir.getParentFile(),result);
		if (notify_listeners)
		{
			notifyListenersResultModified(result.workflowID(), result);
		}
		
		return result;
	}
	
	/**
		Updates the local result corresponding to the given one.
	*/
	public static void updateResult(Result result)
	throws IOException
	{
		updateResult(result,true);
		
	}
	
	/**
		Updates the local result corresponding to the given one.
		File <code>zippedResults</code> must contain a zip file with the log and files produced by the
		execution.
		Nothing else is checked to ensure that the file really corresponds to the result.
		
		<p>For a formal description, the operation is as follows:
			<pre>
			folder = folder_corresponding_to result_in_filesystem
			replace result_in_filesystem with result
			extract zip file in folder
			</pre>
	*/
	public static Result updateResult(Result result, File zippedResults)
	throws IOException
	{
		File executionDir = directoryForExecution(result.workflowID(),result.executionID());

		try
		{
			// The execution folder needs exactly one workflow file. When it has none, one is
			// written from the XML carried in the result, or copied from "current" when the result
			// carries none. A failure to do so is thrown before the result is stored.
			workflowFileInDir(executionDir);
		}
		catch(IllegalArgumentException iae)
		{
			String file_ext = Configuration.get("file_extension");
			if (result.getWorkflowXML()==null)
			{
				Utile.copyFile(workflowFileInDir(new File(executionDir.getParentFile(), CURRENT)),new File(executionDir, result.workflowID().name()+file_ext));
			}
			else
			{
				try (FileOutputStream fos = new FileOutputStream(new File(executionDir, result.workflowID().name()+file_ext)))
				{
					fos.write(result.getWorkflowXML());
					fos.flush();
				}
			}
		}
		result = updateResult(result,false);
		if (zippedResults!=null)
		{
			Utile.unzip(zippedResults, executionDir);
		}

		// For a closed result, listeners briefly see the received archive as the zip file. The
		// previous zip reference is put back after notification, so the stored result does not
		// keep the received archive.
		if (result.getStatus().isClosed())
		{
			File resultsZip = result.zipFile();
			result.setZipFile(zippedResults);
			notifyListenersResultModified(result.workflowID(), result);
			result.setZipFile(resultsZip);
		}
		else
		{
			notifyListenersResultModified(result.workflowID(), result);
		}
		
		return result;
	}

	
	public static File directoryForExecution(WorkflowID workflowID, ExecutionID executionID)
	throws IOException
	{
		File resultDir = new File(rootWorkflowDirectoryPath(workflowID.name()), executionID.dumpID());
		// This method creates the folder as a side effect, so even read paths such as
		// workflowForExecution() create empty execution folders.
		if (resultDir.exists() && !resultDir.isDirectory())
		{
			throw new IOException("File "+resultDir+" exists and is not a directory");
		}
		if (!resultDir.exists())
		{
			if (!resultDir.mkdirs())
			{
				throw new IOException("Unable to create directory "+resultDir);
			}
		}

		return resultDir;
	}

	private static Workflow workflowForExecution(Result result, Workflow.XMLWarnings warn)
	{
		try
		{
			return StorageManager.workflowInDir(StorageManager.directoryForExecution(result.workflowID(),result.executionID()),warn,true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public synchronized static Result getResult(WorkflowID workflowID, ExecutionID executionID)
	{
		for (Result result : getResults(workflowID))
		{
			if (result.executionID().equals(executionID))
			{
				return result;
			}
		}
		
		return null;
	}
	
	public synchronized static Result[] getResults(WorkflowID workflowID)
	{
		ArrayList<Result> r = results().get(new File(rootWorkflowDirectoryPath(workflowID.name())));
		if (r==null)
		{
			return new Result[0];
		}
		
		ArrayList<Result> invalidResults = new ArrayList<Result>();
		for (Result result : r)
		{
			// Results without a workflow ID are removed from the stored list itself, not only left
			// out of the returned array. Every remaining result is renamed to match the ID it was
			// looked up with.
			if (result.workflowID()==null)
			{
				invalidResults.add(result);
				continue;
			}
			result.workflowID().setName(workflowID.name());
		}
		r.removeAll(invalidResults);
		
		Result[] res = r.toArray(new Result[r.size()]);
		Arrays.sort(res, Result.DateComparator);
		
		return res;
	}
	
	
	/**
		Returns the workflow as it was executed for the given result, or null when it cannot be
		read.
	*/
	public synchronized static Workflow getWorkflowForResult(Result result, Workflow.XMLWarnings warn)
	{
		Workflow executedWorkflow = null;
		if (result.getWorkflowXML()==null)
		{
			executedWorkflow = workflowForExecution(result,warn);
		}
		else
		{
			try
			{
				executedWorkflow = new Workflow(new ByteArrayInputStream(result.getWorkflowXML()),warn,true);
			}
			catch (InvalidXMLException e)
			{
				e.printStackTrace();
			}
		}	
		// When the workflow cannot be rebuilt from the XML or from disk, executedWorkflow is still
		// null here.
		if (executedWorkflow==null)
		{
			return null;
		}
		executedWorkflow.setName(result.workflowID().name());
		try
		{
			executedWorkflow.currentDirectory = directoryForExecution(result.workflowID(),result.executionID());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return executedWorkflow;
	}

	/*	*******************************************************************************
		
		METHODS DEALING WITH SERVEREVENTS RECEIVED FROM THE SERVER
	*/
	
	@Override
	public void receivedExecutionStatus(ServerToClientEvent event)
	{
		Result result = (Result)event.data;
		
		if (result==null)
		{
			Log.log.severe("Received a null result!?!");
			return;
		}
		
		if (!acceptResult(result))
		{
			Log.log.info(() -> "Rejecting unknown result "+result);
			return;
		}
		
		try
		{
			updateResult(result,event.file_conveyor);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
		
		// The full result is requested only once execution is closed and only when the switch
		// allows it. Status updates for running executions are stored without fetching files.
		if (StorageManager.requestFullResultAtEndOfExecution && result.getStatus().isClosed())
		{
			Client.uiClient.requestResult(result);
		}
	}

	@Override
	public void receivedAvailableResults(ServerToClientEvent event)
	{
		@SuppressWarnings("unchecked")
		ArrayList<Result> results = (ArrayList<Result>)event.data;
		ArrayList<Result> finished_exec = new ArrayList<Result>();
		for (Result result : results)
		{
			if (!acceptResult(result))
			{
				Log.log.info(() -> "Rejecting unknown result "+result);
				continue;
			}
			// Running or suspended results are stored at once. Closed results are collected so
			// that their full contents are requested together in one call; any other status is
			// ignored.
			switch (result.getStatus())
			{
				case RUNNING :
				case SUSPENDED :
					try
					{
						updateResult(result);
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
					break;
				case OK :
				case WARNING :
				case ERROR :
				case CANCELLED : // closed results
					finished_exec.add(result);
					break;
				default :
					break;
			}
		}
		if (StorageManager.requestFullResultAtEndOfExecution && finished_exec.size()>0)
		{
			Client.uiClient.requestResults(finished_exec);
		}

	}

	@Override
	public void receivedExecutionResults(ServerToClientEvent event)
	{
		// With storage disabled, received results are dropped, and the server is not asked to
		// delete its copy either.
		if (!storeReceivedExecutionResults)
		{
			return;
		}
		
		Result result = (Result)event.data;
		
		if (result==null)
		{
			Log.log.severe("Received a null result!?!");
			return;
		}
		
		if (!acceptResult(result))
		{
			Log.log.info(() -> "Rejecting unknown result "+result);
			return;
		}
		
		try
		{
			updateResult(result,event.file_conveyor);
			ArrayList<ExecutionID> results = new ArrayList<ExecutionID>();
			results.add(result.executionID());
			// The server copy is deleted only after the local update succeeds. An IOException
			// skips this step, so the server keeps the result.
			Client.uiClient.requestsDeletionOfResults(event.workflowID, results);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}


	/*	*******************************************************************************
		
		METHODS RELATED TO STORAGELISTENERS
	 */
			
 	/**
 		Registers the given listener to this class.
 	*/
	public synchronized static void addListener(StorageListener listener)
	{
		listeners.add(listener);
	}
	
	/**	Removes a listener previously added with addListener method.
	*/
	public synchronized static void removeListener(StorageListener listener)
	{
		listeners.remove(listener);
	}
	
	/*	The following methods are used to warn listeners when a workflow or a result changes.	*/
	private static void notifyListenersWorkflowAdded(WorkflowID workflowID)
	{
		// Listeners are called on a copy of the list, so a listener may add or remove listeners
		// while being notified. Exceptions are logged so that one failing listener does not stop
		// the others.
		ArrayList<StorageListener> _listeners = new ArrayList<StorageListener>(listeners);
		for (StorageListener listener : _listeners)
		{
			try
			{
				listener.workflowAdded(workflowID);
			}
			catch (Exception e)
			{
				Log.log.log(Level.SEVERE,"listener raised",e);
			}
		}
	}

	private static void notifyListenersWorkflowModified(WorkflowID workflowID)
	{
		ArrayList<StorageListener> _listeners = new ArrayList<StorageListener>(listeners);
		for (StorageListener listener : _listeners)
		{
			try
			{
				listener.workflowModified(workflowID);
			}
			catch (Exception e)
			{
				Log.log.log(Level.SEVERE,"listener raised",e);
			}
		}
	}
	
	private static void notifyListenersWorkflowDeleted(WorkflowID workflowID)
	{
		ArrayList<StorageListener> _listeners = new ArrayList<StorageListener>(listeners);
		for (StorageListener listener : _listeners)
		{
			try
			{
				listener.workflowDeleted(workflowID);
			}
			catch (Exception e)
			{
				Log.log.log(Level.SEVERE,"listener raised",e);
			}
		}
	}
	
	private synchronized static void notifyListenersResultAdded(WorkflowID workflowID, Result result)
	{
		ArrayList<StorageListener> _listeners = new ArrayList<StorageListener>(listeners);
		for (StorageListener listener : _listeners)
		{
			try
			{
				listener.resultAdded(workflowID, result);
			}
			catch (Exception e)
			{
				Log.log.log(Level.SEVERE,"listener raised",e);
			}
		}
	}
	

	private synchronized static void notifyListenersResultModified(WorkflowID workflowID, Result result)
	{
		ArrayList<StorageListener> _listeners = new ArrayList<StorageListener>(listeners);
		for (StorageListener listener : _listeners)
		{
			try
			{
				listener.resultModified(workflowID, result);
			}
			catch (Exception e)
			{
				Log.log.log(Level.SEVERE,"listener raised",e);
			}
		}
	}
	
	private synchronized static void notifyListenersResultDeleted(WorkflowID workflowID, Result result, int index)
	{
		ArrayList<StorageListener> _listeners = new ArrayList<StorageListener>(listeners);
		for (StorageListener listener : _listeners)
		{
			try
			{
				listener.resultDeleted(workflowID, result, index);
			}
			catch (Exception e)
			{
				Log.log.log(Level.SEVERE,"listener raised",e);
			}
		}
	}
	
	@Override
	public String toString()
	{
		return "Workflows";
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	//	StorageListenerAdapter
	//
	/**
		This class is an adapter (see adapter design pattern) to the
		StorageListener interface.
		This class can be subclassed and only the interesting methods overriden,
		whereas the StorageListener interface requires all methods to be implemented
		(with possible empty implementation though).
	*/
	public static abstract class StorageListenerAdapter implements StorageListener
	{
		public void workflowAdded(WorkflowID workflowID)
		{ }
			
		public void workflowModified(WorkflowID workflowID)
		{ }
		
		public void workflowDeleted(WorkflowID workflowID)
		{ }
		
		public void resultAdded(WorkflowID workflowID, Result result)
		{ }

		public void resultModified(WorkflowID workflowID, Result result)
		{ }
		
		/**
			once a result is deleted by the user, only the <code>workflowID</code> is guaranteed to be valid.
			<code>result</code> is <code>null</code> and <code>index</code> is <code>-1</code>.
		*/
		public void resultDeleted(WorkflowID workflowID, Result result, int index)
		{ }
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	StorageListener
	//	
	/**	This interface defines a listener related to global modifications made to the stored workflows
		and their results.
	*/
	public interface StorageListener
	{
		void workflowAdded(WorkflowID workflowID);
		void workflowModified(WorkflowID workflowID);
		void workflowDeleted(WorkflowID workflowID);
		void resultAdded(WorkflowID workflowID, Result result);
		void resultModified(WorkflowID workflowID, Result result);
		void resultDeleted(WorkflowID workflowID, Result result, int index);
	}
	
	public interface StorageManagerDelegateInterface
	{
		boolean acceptUnknownResult(Result result);
	}
	
	public static class DefaultStorageManagerDelegate implements StorageManagerDelegateInterface
	{
		public boolean acceptUnknownResult(Result result)
		{
			// Results this client does not already know about are rejected unless another delegate
			// is installed.
			return false;
		}
	}
}
