/*
 * Defines where full drill-through output goes and how its files are named. The constructor checks
 * that an output directory is given. It then builds a file name provider from the given pattern or
 * the default one, and resolves the directory through the context.
 */
package com.garnolor.dqd.internal.engine.process.dt;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.resources.IResource;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.core.IDqdContext;

public class DqdDtFullOuput {
	private final DqdDtFileNameProvider fileNameProvider;
	private final IResource outputDirectory;


	public DqdDtFullOuput(String outputDirectory, String fileNamePattern, IDqdContext context) throws DqdConfigException {
		context.assertNotEmpty(outputDirectory, "Output directory for full output of drill-through is not specified");

		// A pattern that trimToNull turns into null falls back to the provider's default pattern.
		fileNamePattern = StringUtil.trimToNull(fileNamePattern);
		if ( fileNamePattern == null) {
			this.fileNameProvider = new DqdDtFileNameProvider( context );
		} else {
			this.fileNameProvider = new DqdDtFileNameProvider(fileNamePattern, context);
		}

		// The pattern is parsed before the directory is resolved, so pattern errors surface first.
		this.outputDirectory = context.resolveResource(outputDirectory);
	}

	public IResource getOutputDirectory() {
		return outputDirectory;
	}

	/**
	 * @return the fileNameProvider
	 */
	public DqdDtFileNameProvider getFileNameProvider() {
		return fileNameProvider;
	}
}
