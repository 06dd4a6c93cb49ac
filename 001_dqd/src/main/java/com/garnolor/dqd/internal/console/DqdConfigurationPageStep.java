/*
 * Renders a console page that shows the engine's configuration state and lets the user reload or
 * deploy the configuration. doGet always adds a refresh button, then picks one section from the
 * engine state code: an optional message for OK, a table of differences with a deploy button for
 * DIFFERENT_CONFIG, preformatted text for INVALID_CONFIG, or a stack trace for DEPLOY_ERROR. Each
 * button posts its action id, which doPost maps to refreshConfiguration or deployNewConfiguration
 * before redirecting the browser back to the same path. Item lookups parse the path segment as a
 * long and ask the engine's executor for that task.
 */
package com.garnolor.dqd.internal.console;

import com.garnolor.dqc.commons.messages.IMessageResources;
import com.garnolor.dqc.commons.util.ExceptionUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;
import com.garnolor.dqc.web.IWebRequest;
import com.garnolor.dqc.web.page.HierarchicalCollectionPageStepBase;
import com.garnolor.dqc.web.page.elements.Container;
import com.garnolor.dqc.web.page.elements.FormSubmitButton;
import com.garnolor.dqc.web.page.elements.Paragraph;
import com.garnolor.dqc.web.page.elements.PreformattedText;
import com.garnolor.dqc.web.page.elements.Section;
import com.garnolor.dqc.web.page.elements.Table;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.core.DqdEngineState;
import com.garnolor.dqd.core.IDqdEngine;
import com.garnolor.dqd.core.IDqdEngineSet;
import com.garnolor.dqd.core.IDqdExecutor;
import com.garnolor.dqd.internal.engine.config.DqdConfigDifference;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Page step with control over the DQD configuration.
 */
public class DqdConfigurationPageStep extends HierarchicalCollectionPageStepBase
{
	/**
	 * Action ids shared by the submit buttons built in doGet and addDifference and by the branches
	 * of doPost that recognise them.
	 */
	private static final String REFRESH = "refresh";
	private static final String DEPLOY = "deploy";
	public static final String PATH = "configuration";

	/**
	 * Taken once from the named engine at construction; every render and every posted action works
	 * on this same engine.
	 */
	private final IDqdEngine engine;

	/**
	 * Creates a new instance.
	 *
	 * @param namedEngine	the engine this page operates on
	 */
	public DqdConfigurationPageStep(IDqdEngineSet.IDqdNamedEngine namedEngine)
	{
		this.engine = namedEngine.getEngine();
	}

	@Override
	public void doGet(Object element, IWebRequest request, Container container, IMessageResources ress) throws IOException
	{
		Section refreshSection = container.addSection("Refresh configuration", null);
		FormSubmitButton fsb = new FormSubmitButton(REFRESH, "Refresh configuration");
		refreshSection.getContainer().addParagraph().getContainer().add(fsb);

		// The state is read once, so the switch and the helper it calls all work from the same
		// snapshot of code, message, difference and exception.
		DqdEngineState state = engine.getState();
		switch (state.getCode())
		{
		case OK:
			// An OK state without a message adds nothing beyond the refresh button.
			if (state.getMessage() != null)
			{
				addMessage(container, state.getMessage());
			}
			break;
		case DIFFERENT_CONFIG:
			// The difference may be null here; addDifference treats that as a datamart with no
			// configuration.
			addDifference(container, state.getDifference());
			break;
		case INVALID_CONFIG:
			addInvalidConfig(container, state.getAnyMessage());
			break;
		case DEPLOY_ERROR:
			addDeployError(container, state.getException());
			break;
		default:
			// Any other state code gets a generic message naming it, so new codes still render.
			addMessage(container, "Engine is in state " + state.getCode().name());
			break;
		}
	}

	@Override
	public String getLabel(Object element, IMessageResources res)
	{
		return "Configuration";
	}

	@Override
	public Object getObject(Object parentObject)
	{
		// Returns the parent unchanged, so this step works on the same object as the step above
		// it.
		return parentObject;
	}

	@Override
	public Object getCollectionObject(Object parentObject, String id)
	{
		long val;
		try
		{
			// Only numeric ids resolve: "12" looks up task 12, while "abc" returns null instead of
			// throwing.
			val = Long.parseLong(id);
		}
		catch (NumberFormatException nfe)
		{
			return null;
		}

		return engine.getExecutor().getTaskById(val);
	}

	/**
	 * Displays invalid configuration message.
	 *
	 * @param container		current container
	 * @param message		exception message
	 */
	private void addInvalidConfig(Container container, String message)
	{
		Section errorSection = container.addSection("Invalid configuration", null);
		errorSection.getContainer().add(new PreformattedText(message));
	}

	/**
	 * Displays deployment error.
	 *
	 * @param container		current container
	 * @param t				exception
	 */
	private void addDeployError(Container container, Throwable t)
	{
		Section errorSection = container.addSection("Deploy error", null);
		errorSection.getContainer().add(new PreformattedText(ExceptionUtil.collectStackTrace(t)));
	}

	/**
	 * Displays a message.
	 *
	 * @param container		current container
	 * @param text			message to be displayed
	 */
	private void addMessage(Container container, String text)
	{
		Section msgSection = container.addSection("Message", null);
		msgSection.getContainer().add(new Paragraph(text));
	}

	/**
	 * Displays difference between deployed and loaded config.
	 *
	 * @param container		current container
	 * @param difference	the difference
	 */
	private void addDifference(Container container, DqdConfigDifference<DqdConfigDifference.DqdConfigDiff> difference)
	{
		Section diffSection = container.addSection("Configuration differences", null);
		// The deploy button is added before the null check, so deploying is offered even when the
		// datamart holds no configuration yet.
		FormSubmitButton fsb = new FormSubmitButton(DEPLOY, "Deploy new configuration to " + engine.getDatamartName() + ".");
		diffSection.getContainer().addParagraph().getContainer().add(fsb);
		if (difference == null)
		{
			diffSection.getContainer().addParagraph("There is no configuration in datamart " + engine.getDatamartName() + ".");
			return;
		}
		Table t = diffSection.getContainer().addTable();
		Table.TableHeader th = t.addTableHeader();
		th.addCell("Item");
		th.addCell("Message");
		// One row per difference, showing its path and its message.
		for (DqdConfigDifference.DqdConfigDiff diff : difference.getDifferences())
		{
			Table.TableRow tr = t.addTableRow();
			tr.addCell(diff.getPath());
			tr.addCell(diff.getMessage());
		}
	}

	@Override
	public void doPost(Object element, IWebRequest request, String actionId, Container container, IMessageResources res)
	{
		// doPost declares no checked exceptions, so DqdException is wrapped and rethrown; in that
		// case the redirect below is never reached.
		try
		{
			// Action ids other than REFRESH and DEPLOY change nothing, but the page is still
			// redirected.
			if (REFRESH.equals(actionId))
			{
				engine.refreshConfiguration();
			}
			else if (DEPLOY.equals(actionId))
			{
				engine.deployNewConfiguration();
			}
		}
		catch (DqdException e)
		{
			throw new WrappingRuntimeException(e);
		}

		String newUrl = request.getPath();
		try
		{
			// Redirects back to the same path, so the result is shown by a fresh GET.
			request.sendRedirect(newUrl);
		}
		catch (WrappingRuntimeException e)
		{
			// sendRedirect may report a bad URL as a WrappingRuntimeException; only a
			// URISyntaxException cause becomes a message on the page, and any other cause is
			// rethrown.
			Throwable t = ExceptionUtil.unwrapException(e);
			if (!(t instanceof URISyntaxException))
			{
				throw e;
			}

			container.add(new Paragraph("Illegal URL to redirect : '" + newUrl + "' ( " + t.getMessage() + ")"));
		}
		catch (IOException e)
		{
			// An I/O failure while redirecting is shown on the page rather than thrown.
			container.add(new Paragraph("IO Error redirecting page: " + e.getMessage()));
		}
	}

	@Override
	public void doGetItem(Object element, IWebRequest request, Container container, IMessageResources res) throws IOException
	{
		// The element is expected to be the task handle returned by getCollectionObject; any other
		// non-null type fails the cast.
		IDqdExecutor.IDqdTaskHandle handle = (IDqdExecutor.IDqdTaskHandle)element;
		if (handle == null)
			return;
	}
}
