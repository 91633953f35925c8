/*
 * Lets a user edit one workflow and browse its results. Save and Execute act on the workflow, and
 * the combo box picks between editing it (item 0) and consulting result i-1 (item i). The panel
 * listens to StorageManager, and any result change for this workflow rebuilds the list. The
 * refreshing flag is set while code changes the combo box, so its action listener reacts only to
 * the user.
 */
package eu.pelviria.praxis.client.ui.graphEditor;

import eu.pelviria.praxis.client.Client;
import eu.pelviria.praxis.client.StorageManager;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.awt.BorderLayout;
import java.io.IOException;
import java.text.DateFormat;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A workflow on a canvas, with Save, Execute, and a list to edit the workflow or consult one of
 * its results.
 */
public class WorkflowPanel extends JPanel implements StorageManager.StorageListener {

	private static final long serialVersionUID = 1L;

	private final Workflow workflow;
	final Canvas canvas = new Canvas(this);
	final JComboBox<String> choice = new JComboBox<>();
	/** The results listed after "edit workflow" */
	private Result[] results = new Result[0];
	private Result currentResult;
	/**
	 * True while the code itself sets the combo box, so the listener does not call show a second
	 * time.
	 */
	private boolean refreshing;

	public WorkflowPanel(Workflow workflow) {
		super(new BorderLayout());
		this.workflow = workflow;
		JButton save = new JButton("Save");
		save.addActionListener(e -> save());
		JButton execute = new JButton("Execute");
		execute.addActionListener(e -> execute());
		choice.addActionListener(e -> {
			if (!refreshing) {
				show(choice.getSelectedIndex());
			}
		});
		JPanel bar = new JPanel();
		bar.add(save);
		bar.add(execute);
		bar.add(choice);
		add(bar, BorderLayout.NORTH);
		add(new JScrollPane(canvas), BorderLayout.CENTER);
		StorageManager.addListener(this);
		refresh();
	}

	/** The result consulted, or null while editing the workflow */
	public Result getCurrentResult() {
		return currentResult;
	}

	/** Stores the workflow with the places of its boxes */
	void save() {
		canvas.storePlaces();
		try {
			StorageManager.storeWorkflow(workflow);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Unable to save: " + e.getMessage());
		}
	}

	private void execute() {
		if (Client.uiClient == null) {
			JOptionPane.showMessageDialog(this, "The execution server cannot be reached.");
			return;
		}
		try {
			// createExecution builds the result and its zip. The request goes out only when the
			// client reached the server at start.
			Client.uiClient.requestExecution(StorageManager.createExecution(workflow));
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Unable to execute: " + e.getMessage());
		}
	}

	/** Lists the workflow's results again and shows the same item as before */
	void refresh() {
		// Keeps the shown result so that the same execution is selected again after the list is
		// rebuilt; when none matches, index stays 0 and the workflow itself is shown.
		Result shown = currentResult;
		results = StorageManager.getResults(workflow.id());
		String[] items = new String[results.length + 1];
		items[0] = "edit workflow";
		int index = 0;
		for (int i = 0; i < results.length; i++) {
			items[i + 1] = DateFormat.getDateTimeInstance().format(results[i].getCreationDate()) + " " + results[i].getStatus();
			if (results[i].pointsToTheSameExecutionThan(shown)) {
				index = i + 1;
			}
		}
		refreshing = true;
		choice.setModel(new DefaultComboBoxModel<>(items));
		choice.setSelectedIndex(index);
		refreshing = false;
		show(index);
	}

	/** Shows the workflow (index 0) or the executed workflow of a result */
	void show(int index) {
		// Writes the box places into the workflow being shown before the canvas is rebuilt, so
		// that moves made while it was shown are kept.
		canvas.storePlaces();
		currentResult = index == 0 ? null : results[index - 1];
		if (currentResult == null) {
			canvas.show(workflow, Canvas.State.EDITING_WORKFLOW, null);
		} else {
			Workflow executed = StorageManager.getWorkflowForResult(currentResult, new Workflow.XMLWarnings());
			// When the result's workflow cannot be read, falls back to editing: item 0 is selected
			// quietly and shown before the message appears.
			if (executed == null) {
				refreshing = true;
				choice.setSelectedIndex(0);
				refreshing = false;
				show(0);
				JOptionPane.showMessageDialog(this, "Unable to read the workflow of this result.");
				return;
			}
			canvas.show(executed, Canvas.State.CONSULTING_RESULTS, currentResult);
		}
	}

	private void resultsChanged(WorkflowID workflowID) {
		if (workflow.id().equals(workflowID)) {
			// refresh touches Swing components, so it is run on the event dispatch thread whatever
			// thread reported the change; changes to other workflows are ignored.
			SwingUtilities.invokeLater(this::refresh);
		}
	}

	@Override
	public void resultAdded(WorkflowID workflowID, Result result) {
		resultsChanged(workflowID);
	}

	@Override
	public void resultModified(WorkflowID workflowID, Result result) {
		resultsChanged(workflowID);
	}

	@Override
	public void resultDeleted(WorkflowID workflowID, Result result, int index) {
		resultsChanged(workflowID);
	}

	/**
	 * Changes to workflows are not shown here.
	 */
	@Override
	public void workflowAdded(WorkflowID workflowID) {
	}

	@Override
	public void workflowModified(WorkflowID workflowID) {
	}

	@Override
	public void workflowDeleted(WorkflowID workflowID) {
	}
}
