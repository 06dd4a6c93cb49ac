package com.garnolor.dqd.internal.cmdline;

import com.garnolor.dqc.commons.getopt.GetoptException;
import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.util.TimeUtil;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.DqdEngineStateCode;
import com.garnolor.dqd.core.DqdTaskResult;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.core.IDqdDatamart;
import com.garnolor.dqd.core.IDqdEngine;
import com.garnolor.dqd.core.IDqdExecutor;

import java.text.MessageFormat;
import java.util.Map;

/**
 * Base for command-line processor executing some DqdEngine.
 *
 * <p>
 * Implements main processing and leaves engine creation on subclasses.
 */
public abstract class DqdCmdLineProcessorEngineBase extends DqdCmdLineProcessor
{
	/** Command to be executed. */
	protected DqdCmdLineCommand command;

	/**
	 * Creates a new instance.
	 *
	 * @param args		command line
	 * @param logger	logger
	 *
	 * @throws GetoptException	if parsing fails
	 */
	public DqdCmdLineProcessorEngineBase(String[] args, ILogger logger) throws GetoptException
	{
		// Parsing happens in the superclass constructor, which is expected to call
		// getCommandArguments and so set command before run() is reached.
		super(args, logger);
	}

	/* (non-Javadoc)
	 * @see com.garnolor.dqd.internal.cmdline.DqdCmdLineProcessor#getCommandArguments(java.lang.String[])
	 */
	@Override
	protected String[] getCommandArguments(String[] commands)
	{
		// The first free argument is the command name, so an empty list is rejected before any
		// lookup.
		if (commands.length == 0)
			throw new IllegalArgumentException("Not enough parameters.");
		DqdCmdLineCommand command = DqdCmdLineCommand.findByCommand(commands[0]);
		if (command == null)
			throw new IllegalArgumentException(MessageFormat.format("No such command: {0}", commands[0]));
		// Only the arguments after the command name are returned and checked; for "process SYS1"
		// this is the one-element array {"SYS1"}.
		String[] commandArgs = new String[commands.length - 1];
		System.arraycopy(commands, 1, commandArgs, 0, commands.length - 1);
		boolean valid = command.check(commandArgs);
		if (!valid)
			throw new IllegalArgumentException("Command " + command.name() + " has invalid arguments.");
		// Stored only after the argument check passes; run() switches on this field, and it stays
		// unset if any check above throws.
		this.command = command;
		return commandArgs;
	}

	/*
	 * (non-Javadoc)
	 * @see com.garnolor.dqd.internal.cmdline.DqdCmdLineProcessor#executeImpl(com.garnolor.dqd.core.IDqdDatamart.DqdDatamartConfig,
	 * 	com.garnolor.dqd.core.IDqdContext)
	 */
	@Override
	protected void executeImpl(IDqdDatamart.DqdDatamartConfig datamartConfig, IDqdContext context) throws Exception
	{
		IDqdEngine dqdEngine = createEngine(options.getDqdConfig(), options.getEngineRuntimeConfig(), datamartConfig, context);
		run(dqdEngine);
	}

	/**
	 * Creates the engine to use.
	 *
	 * @param dqdConfig				DQD.xml url
	 * @param engineRuntimeConfig	engine runtime config url
	 * @param datamartConfig		datamart configuration
	 * @param context				context to be used
	 *
	 * @throws Exception	on engine creation failure
	 */
	protected abstract IDqdEngine createEngine(String dqdConfig, String engineRuntimeConfig, IDqdDatamart.DqdDatamartConfig datamartConfig, IDqdContext context)
		throws Exception;

	/**
	 * Executes the loaded command on created engine.
	 *
	 * @param engine	engine to use
	 *
	 * @throws Exception	on any kind of error
	 */
	protected void run(IDqdEngine engine) throws Exception
	{
		switch (command)
		{
		case CMD_PROCESS:
		{
			// Processing is refused unless the engine state is OK; deploy and delete run in any
			// state.
			if (engine.getState().getCode() != DqdEngineStateCode.OK)
			{
				throw new IllegalStateException("Cannot process, engine is in state "
					+ engine.getState().getCode().name());
			}
			executeDqdProcessing(engine, args[0], options.getParams(), logger);
			break;
		}
		case CMD_DEPLOY:
			engine.deployNewConfiguration();
			break;
		case CMD_DELETE_PROCESSING:
			// A non-numeric processing id throws NumberFormatException here, before the engine is
			// touched.
			Long processingId = Long.parseLong(args[0]);
			logger.info("Deleting processing " + processingId + " ...");
			engine.deleteProcessing(processingId);
			logger.info("Deleting finished.");
			break;
		default:
			throw new IllegalStateException("The command " + command + " is not handled.");
		}
	}

	/**
	 * Executes requested DQD processing on given engine.
	 *
	 * @param engine		engine to use
	 * @param systemCode	code of system to be executed
	 * @param params		processing parameters
	 * @param logger		logger
	 *
	 * @throws DqdException	on any kind of error
	 */
	private void executeDqdProcessing(IDqdEngine engine, String systemCode, Map<String, String> params, ILogger logger) throws DqdException
	{
		IDqdConfiguration config = engine.getCurrentConfiguration();
		IDqdConfiguration.IDqdSystem system = config.getSystemByCode(systemCode);
		if (system == null)
			throw new IllegalArgumentException("Unknown systemCode " + systemCode);
		logger.info("Running " + system.getCode());
		IDqdExecutor.IDqdTaskHandle taskHandle = engine.run(system, params);
		DqdTaskResult result;
		try
		{
			result = taskHandle.waitFor();
		}
		catch (InterruptedException e)
		{
			throw new DqdException(e);
		}
		// The engine is stopped before the result is inspected, so it is stopped on FAILURE as
		// well as OK; an interrupted wait throws above and skips this.
		engine.stop();
		switch (result.getResultCode())
		{
		case OK:
		{
			// Both timestamps are in milliseconds, e.g. start 1000 and finish 4500 give 3500 ms.
			long elapsed = taskHandle.getFinishTimestamp().getTime() - taskHandle.getStartTimestamp().getTime();
			logger.info("Processing finished successfully in " + TimeUtil.formatTime(elapsed));
			return;
		}
		case FAILURE:
			// The task's own exception becomes the cause, so its stack trace is kept.
			throw new RuntimeException("Processing finished with failure.", result.getException());
		default:
			throw new IllegalStateException("Unknown result code: " + result.getResultCode());
		}
	}
}
