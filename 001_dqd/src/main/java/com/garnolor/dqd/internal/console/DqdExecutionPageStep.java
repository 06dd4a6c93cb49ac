/*
 * Renders a console page that switches the engine on or off, starts processing of configured
 * systems and monitors tasks. doGet shows the enable/disable control only in the OK state and the
 * system run table only while the engine is also enabled, and it lists the executor's tasks in
 * every state. doPost resolves the posted action id as enable, disable, reload or a system code,
 * then redirects to the same path. A numeric path segment selects a task through
 * getCollectionObject, and doGetItem renders that task's details and a nested subtask table with
 * durations and records-per-second tooltips.
 */
package com.garnolor.dqd.internal.console;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.TimeUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalCollectionPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.garnolor.dqc.web.page.elements.FormTextField;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.PreformattedText;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.DqdEngineState;
import com.garnolor.dqd.core.DqdEngineStateCode;
import com.garnolor.dqd.core.DqdTaskResult;
import com.garnolor.dqd.core.IDqdEngine;
import com.garnolor.dqd.core.IDqdEngineSet;
import com.garnolor.dqd.core.IDqdExecutor;
import com.garnolor.dqd.engine.sources.date.DqdEffectiveDataProviderInput;
import com.garnolor.dqd.internal.engine.process.IDqdProcessingInfo;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Page step with control over DQD engine execution.
 */
public class DqdExecutionPageStep extends HierarchicalCollectionPageStepBase
{
	public static final String PATH = "processing";

	/**
	 * Control action ids; doPost tests these before looking the id up as a system code, so they
	 * take precedence over any system with the same code.
	 */
	private static final String ENABLE = "enable";
	private static final String DISABLE = "disable";
	private static final String RELOAD = "reload";

	/**
	 * Appended to a system code to name that system's effective-date field, and doPost reads the
	 * parameter under the same name; for example, system SYS1 uses field SYS1_date.
	 */
	private static final String EF_DATE_SUFFIX = "_date";

	private final IDqdEngine engine;

	/**
	 * Creates a new instance.
	 *
	 * @param namedEngine	the engine this page operates on
	 */
	public DqdExecutionPageStep(IDqdEngineSet.IDqdNamedEngine namedEngine)
	{
		engine = namedEngine.getEngine();
	}

	@Override
	public void doGet(Object element, IWebRequest request, Container container, IMessageResources ress) throws IOException
	{
		// State and enabled flag are each read once so the whole page reflects one snapshot.
		DqdEngineState state = engine.getState();
		boolean engineEnabled = engine.isEnabled();

		if (state.getCode() == DqdEngineStateCode.OK)
		{
			addEngineEnableDisable(container, engineEnabled);
			if (engineEnabled)
			{
				addSystems(container);
			}
		}
		else
		{
			// Outside the OK state no controls are offered, only the state name.
			Section msgSection = container.addSection("Engine state", null);
			msgSection.getContainer().add(new Paragraph("Engine is in state " + state.getCode().name() + "."));
		}

		// The execution list is added whatever the state, so past tasks stay visible while the
		// engine is unusable.
		addProcessings(container);
	}

	/**
	 * Add engine enable/disable section.
	 *
	 * @param container 	current container
	 * @param enabled		true = engine is enabled
	 */
	private void addEngineEnableDisable(Container container, boolean enabled)
	{
		Section controlSection = container.addSection("Engine control", null);
		// Starts as the enable button and flips when the engine is enabled, so the button always
		// offers the opposite of the current setting.
		String actionId = ENABLE;
		String caption = "Enable engine";
		if (enabled)
		{
			actionId = DISABLE;
			caption = "Disable engine";
		}
		FormSubmitButton fsb = new FormSubmitButton(actionId, caption);
		controlSection.getContainer().addParagraph().getContainer().add(fsb);
	}

	/**
	 * Add table for executing systems.
	 *
	 * @param container current container
	 */
	private void addSystems(Container container)
	{
		// A null expected input means no effective date is asked for: no date column, no text
		// fields, and doPost then runs the system with null params.
		DqdEffectiveDataProviderInput expectedInput = engine.getEffectiveDateProvider().expectedInputParamater();

		Section runSection = container.addSection("Execute", null);
		Table systemsTable = runSection.getContainer().addTable();
		Table.TableHeader trHeading = systemsTable.addTableHeader();
		trHeading.addCell("System");
		if (expectedInput != null)
		{
			trHeading.addCell("Effective Date (" + expectedInput.getFormat() + ")");
		}
		trHeading.addCell("Action");

		for (IDqdConfiguration.IDqdSystem system : engine.getCurrentConfiguration().getSystems())
		{
			Table.TableRow tr = systemsTable.addTableRow();
			tr.addCell(system.getName());

			// The system code doubles as the button's action id, which doPost resolves back
			// through getSystemByCode.
			String actionId = system.getCode();

			if (expectedInput != null)
			{
				Table.TableCell tc = tr.addCell();
				FormTextField ftf = new FormTextField(actionId + EF_DATE_SUFFIX, "");
				tc.getContainer().add(ftf);
			}

			Table.TableCell tc = tr.addCell();
			FormSubmitButton fsb = new FormSubmitButton(actionId, "Process");
			tc.getContainer().add(fsb);
		}
	}

	/**
	 * Display list of processings.
	 *
	 * @param container current container
	 */
	private void addProcessings(Container container)
	{
		Section executionsSection = container.addSection("Executions", null);
		Table t = executionsSection.getContainer().addTable();
		Table.TableHeader th = t.addTableHeader();
		th.addCell("Id");
		th.addCell("Name");
		th.addCell("Status");
		th.addCell("Started");
		th.addCell("Finished");

		for (IDqdExecutor.IDqdTaskHandle task : engine.getExecutor().getTasks())
		{
			Table.TableRow tr = t.addTableRow();
			// The link is relative, so task 42 links to "42/", which getCollectionObject turns
			// back into that task.
			tr.addCell().getContainer().addLink(task.getId() + "/", Long.toString(task.getId()));
			tr.addCell(task.getName());
			tr.addCell(task.getStatus().toString());
			tr.addCell(DateUtil.formatUsDate(task.getStartTimestamp()));
			tr.addCell(DateUtil.formatUsDate(task.getFinishTimestamp()));
		}

		// Posting RELOAD changes nothing in doPost but triggers the redirect, which redraws the
		// page with fresh task data.
		executionsSection.getContainer().add(new FormSubmitButton(RELOAD, "Reload"));
	}

	@Override
	public void doPost(Object element, IWebRequest request, String actionId, Container container, IMessageResources res)
	{
		// Every DqdException below, including the unknown-system case, is wrapped in a
		// WrappingRuntimeException because doPost declares no checked exceptions; the redirect is
		// then skipped.
		try
		{
			IDqdConfiguration.IDqdSystem system;
			DqdEffectiveDataProviderInput expectedInput;

			if (ENABLE.equals(actionId))
			{
				engine.enable();
			}
			else if (DISABLE.equals(actionId))
			{
				engine.disable();
			}
			else if (RELOAD.equals(actionId))
			{
				// nothing to do, the page is just displayed again
			}
			else if ((system = engine.getCurrentConfiguration().getSystemByCode(actionId)) != null)
			{
				if ((expectedInput = engine.getEffectiveDateProvider().expectedInputParamater()) != null)
				{
					Map<String, String> params = new HashMap<String, String>();
					// A single parameter is passed, named by the provider's expected input and
					// holding the text from the matching date field.
					params.put(expectedInput.getParameter(), request.getParameter(actionId + EF_DATE_SUFFIX));
					// The returned task handle is not kept; the request does not wait for
					// processing to finish.
					engine.run(system, params);
				}
				else
				{
					engine.run(system, null);
				}
			}
			else
			{
				throw new DqdException("Unknown system " + actionId);
			}
		}
		catch (DqdException e)
		{
			throw new WrappingRuntimeException(e);
		}

		// Redirects to the same path so the result is shown by a fresh GET; failures are handled
		// as in the configuration page.
		String newUrl = request.getPath();
		try
		{
			request.sendRedirect(newUrl);
		}
		catch (WrappingRuntimeException e)
		{
			Throwable t = ExceptionUtil.unwrapException(e);
			// Only a URISyntaxException cause is turned into a message on the page; any other
			// wrapped cause is rethrown.
			if (!(t instanceof URISyntaxException))
			{
				throw e;
			}

			container.add(new Paragraph("Illegal URL to redirect : '" + newUrl + "' ( " + t.getMessage() + ")"));
		}
		catch (IOException e)
		{
			container.add(new Paragraph("IO Error redirecting page: " + e.getMessage()));
		}
	}

	@Override
	public String getLabel(Object element, IMessageResources res)
	{
		if (element instanceof IDqdExecutor.IDqdTaskHandle)
		{
			// A task element is labelled by its id, for example "42"; anything else, such as the
			// collection itself, is labelled "Processing".
			return Long.toString(((IDqdExecutor.IDqdTaskHandle)element).getId());
		}
		return "Processing";
	}

	@Override
	public Object getObject(Object parentObject)
	{
		return parentObject;
	}

	@Override
	public Object getCollectionObject(Object parentObject, String id)
	{
		long val;
		try
		{
			// Non-numeric ids return null instead of throwing, so only numeric segments select a
			// task.
			val = Long.parseLong(id);
		}
		catch (NumberFormatException nfe)
		{
			return null;
		}

		return engine.getExecutor().getTaskById(val);
	}

	@Override
	public void doGetItem(Object element, IWebRequest request, Container container, IMessageResources res) throws IOException
	{
		// The element is expected to be the task handle returned by getCollectionObject; a null
		// element renders nothing.
		IDqdExecutor.IDqdTaskHandle handle = (IDqdExecutor.IDqdTaskHandle)element;
		if (handle == null)
			return;

		createTaskInfoSection(handle, container);
		createTaskProgressSection(handle, container);
	}

	/**
	 * Creates processing info section.
	 *
	 * @param handle		task revealing current status
	 * @param container		container to add to
	 */
	private void createTaskInfoSection(IDqdExecutor.IDqdTaskHandle handle, Container container)
	{
		Section s = container.addSection("Task Information", null);
		Table t = s.getContainer().addTable();
		Table.TableRow tr = t.addTableRow();
		tr.addHeaderCell("Id");
		tr.addCell(Long.toString(handle.getId()));
		tr = t.addTableRow();
		tr.addHeaderCell("Name");
		tr.addCell(handle.getName());
		DqdTaskResult result = handle.getResult();
		// With a result present, the result code and, if there is one, the exception message are
		// shown; otherwise the live status is shown.
		if (result != null)
		{
			tr = t.addTableRow();
			tr.addHeaderCell("Result");
			tr.addCell(result.getResultCode().toString());
			if (result.hasException())
			{
				tr = t.addTableRow();
				tr.addHeaderCell("Detailed message");
				tr.addCell().getContainer().add(new PreformattedText(result.getExceptionMessage()));
			}
		}
		else
		{
			tr = t.addTableRow();
			tr.addHeaderCell("Current status");
			tr.addCell(handle.getStatus().toString());
		}
		tr = t.addTableRow();
		tr.addHeaderCell("Started");
		Date start = handle.getStartTimestamp();
		tr.addCell(DateUtil.formatUsDate(start));
		tr = t.addTableRow();
		tr.addHeaderCell("Finished");
		Date end = handle.getFinishTimestamp();
		tr.addCell(DateUtil.formatUsDate(end));
		// Both timestamps give a fixed duration; only a start gives the time elapsed until now;
		// with no start, neither row is added.
		if (start != null && end != null)
		{
			tr = t.addTableRow();
			tr.addHeaderCell("Duration");
			tr.addCell(TimeUtil.formatTime(end.getTime() - start.getTime()));
		}
		else if (start != null)
		{
			tr = t.addTableRow();
			tr.addHeaderCell("Elapsed time");
			tr.addCell(TimeUtil.formatTime(System.currentTimeMillis() - start.getTime()));
		}
	}

	/**
	 * Creates various progress info for monitoring purposes
	 *
	 * @param handle		task revealing current status
	 * @param container		container to add to
	 */
	private void createTaskProgressSection(IDqdExecutor.IDqdTaskHandle handle, Container container)
	{
		Section s = container.addSection("Progress monitoring", null);
		List<IDqdProcessingInfo> progress = handle.getSubtasks();
		if (progress.size() == 0)
		{
			s.getContainer().addParagraph("No detailed information available.");
			return;
		}
		Table t = s.getContainer().addTable();
		Table.TableHeader hdr = t.addTableHeader();
		hdr.addCell("Subtask");
		hdr.addCell("Started");
		hdr.addCell("Finished");
		hdr.addCell("Duration");
		hdr.addCell("Detail");
		// Running means started but not finished; this flag decides whether unfinished subtasks
		// show a live elapsed time and a rate.
		boolean stillRunning = handle.getFinishTimestamp() == null && handle.getStartTimestamp() != null;
		displaySubtasks(t, progress, "", stillRunning);
	}

	/**
	 * Display detailed information on list of subtasks and their subtasks.
	 *
	 * @param t				table to be filled
	 * @param progress		list of subtasks
	 * @param prefix		prefix to display before item name
	 * @param stillRunning	true = task is still running
	 */
	private void displaySubtasks(Table t, List<IDqdProcessingInfo> progress, String prefix, boolean stillRunning)
	{
		// Walks the tree depth-first into one flat table, adding two non-breaking spaces per
		// level, so a second-level subtask's name is indented by four.
		for (IDqdProcessingInfo item : progress)
		{
			Table.TableRow tr = t.addTableRow();
			tr.addCell(prefix + item.getName());
			Date start = item.getStartTimestamp();
			Date end = item.getFinishTimestamp();
			tr.addCell(DateUtil.formatUsDate(start));
			tr.addCell(DateUtil.formatUsDate(end));
			// Computed once per row and attached as a title tooltip to the duration cell and to
			// the detail cell.
			String perfDetail = computePerformanceDetail(item, stillRunning);
			if (start != null && end != null)
			{
				Table.TableCell tc = tr.addCell(TimeUtil.formatTime(end.getTime() - start.getTime()));
				if (perfDetail != null)
					tc.setAttribute("title", perfDetail);
			}
			else if (start != null && stillRunning)
			{
				// A subtask still in progress shows time elapsed so far with a trailing " +" to
				// mark it as open.
				Table.TableCell tc = tr.addCell(TimeUtil.formatTime(System.currentTimeMillis() - start.getTime()) + " +");
				if (perfDetail != null)
					tc.setAttribute("title", perfDetail);
			}
			else
			{
				// Not started, or unfinished after the whole task stopped running: the duration
				// cell is left empty.
				tr.addCell("");
			}
			Table.TableCell tc = tr.addCell(item.getDetail());
			if (perfDetail != null)
				tc.setAttribute("title", perfDetail);
			displaySubtasks(t, item.getSubtasks(), prefix + "\u00A0\u00A0", stillRunning);
		}
	}

	/**
	 * Returns detail on data processing speed, i.e. records/second.
	 *
	 * @param item			item to be dealt with
	 * @param stillRunning	true = task is still running
	 *
	 * @return null if informaton cannot be computed or it isn't interesting
	 */
	private String computePerformanceDetail(IDqdProcessingInfo item, boolean stillRunning)
	{
		double count = item.getVolumeMeasure();
		// A volume below 0.5 counts as no records, so no rate is shown.
		if (count < 0.5)
			return null;
		Date start = item.getStartTimestamp();
		Date end = item.getFinishTimestamp();
		if (start == null)
			return null;
		long timeElapsed;
		// Uses the finish time when present, the current time while the task is running, and gives
		// up otherwise.
		if (end != null)
			timeElapsed = end.getTime() - start.getTime();
		else if (stillRunning)
			timeElapsed = System.currentTimeMillis() - start.getTime();
		else
			return null;
		// Records per second equals count times 1000 divided by the elapsed milliseconds; for
		// example, 5000 records in 2000 ms give "2500.00 records/s".
		return MessageFormat.format("{0,number,0.00} records/s", count * 1000 / timeElapsed);
	}
}
