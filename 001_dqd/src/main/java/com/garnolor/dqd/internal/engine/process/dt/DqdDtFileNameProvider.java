/*
 * Builds file names for full drill-through output from a pattern with ${...} placeholders. The
 * constructor parses the pattern once into an ordered list of tokens: literal text pieces plus
 * resolvers for start time, effective date, system and model. getFileName asks each token for its
 * text, given the current processing and model. It then joins the pieces and replaces path
 * separators. Unclosed or unknown placeholders raise exceptions in the constructor, before any
 * name is produced.
 */
package com.garnolor.dqd.internal.engine.process.dt;

import com.garnolor.dqc.commons.util.ThreadSafeSimpleDateFormat;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.internal.engine.process.IDqdRunnableProcessing;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides file names for the full drill-through output.
 */

public class DqdDtFileNameProvider {
	/**
	 * Holds literal and placeholder tokens in pattern order. Only the constructor fills it, and
	 * getFileName reads it.
	 */
	private List<IDqdDtPatternToken> tokens = new ArrayList<>();

	public DqdDtFileNameProvider( IDqdContext configCtx ) throws DqdConfigException {
		// The default pattern yields 'dqd_' + start timestamp + '_' + system code + '_' + model
		// code + '.csv'.
		this( "dqd_${processing.start}_${system}_${model}.csv", configCtx );
	}

	/**
	 * Create file name provider from given file pattern for full output
	 * @param filePattern
	 *            filePattern of log file
	 */
	public DqdDtFileNameProvider( String filePattern, IDqdContext configCtx ) throws DqdConfigException {
		// pos marks the first character not yet consumed. Each pass takes the literal text before
		// one placeholder, then the placeholder itself.
		int pos = 0;
		while( true ) {
			int p = filePattern.indexOf( "${", pos );
			if ( p < 0 ) {
				break;
			}
			// The search for '}' starts after '${'. So in '${x${y}' the expression becomes 'x${y',
			// which getToken rejects.
			int p2 = filePattern.indexOf( "}", p + 2 );
			if ( p2 < 0 ) {
				throw new RuntimeException( "Invalid logFile pattern" );
			}
			// A literal token is added even when it is empty; for example, a pattern that starts
			// with '${' adds an empty constant first.
			tokens.add(new DqdDtPatternTokenConstant(filePattern.substring( pos, p )));
			tokens.add( getToken( filePattern.substring( p + 2, p2 ), configCtx ));
			pos = p2 + 1;
		}

		// Any text after the last placeholder, such as '.csv', becomes the final literal.
		if (pos < filePattern.length()) {
			tokens.add(new DqdDtPatternTokenConstant (filePattern.substring( pos )));
		}
	}

	/**
	 * Tokens resolve on each call, so one provider gives different names for different processings
	 * or models.
	 */
	public String getFileName( IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSourceModel model ) {
		StringBuilder sb = new StringBuilder();

		for ( IDqdDtPatternToken t : tokens ) {
			sb.append( t.getString(processing, model) );
		}

		// With system code 'S1' and model code 'm/x', the default pattern yields 'dqd_' + 14
		// timestamp digits + '_S1_m_x.csv'.
		return sanitizeSlashes(sb.toString(), "_");
	}

    private String sanitizeSlashes(final String str, final String replacement) {
        // replaces forward and back slashes so the name stays a single path element
        return str.replaceAll("[/\\\\]", replacement);
    }

	/**
	 * Matches the text inside '${...}' exactly, or by one of two prefixes. For example,
	 * 'processing.start' uses the default timestamp format, while 'processing.start:yyyyMMdd' uses
	 * the text after the colon as the date pattern.
	 */
	private IDqdDtPatternToken getToken( String expression, IDqdContext configCtx ) throws DqdConfigException {
		if ( expression.equals("processing.start") ) {
			return new DqdDtPatternTokenStart();
		}

		String extendedProcessingStartToken = "processing.start:";
		if ( expression.startsWith(extendedProcessingStartToken) ) {
			// Requires a non-empty date pattern after the colon, so 'processing.start:' on its own
			// is refused.
			configCtx.assertTrue(expression.length() > extendedProcessingStartToken.length(), "Invalid fileNamePatter for full output. {0}", expression);
			return new DqdDtPatternTokenStart(expression.substring(extendedProcessingStartToken.length()));
		}

		if ( expression.equals("processing.effectiveDate") ) {
			return new DqdDtPatternTokenEffectiveDate();
		}

		String extendedEffectiveDateToken = "processing.effectiveDate:";
		if ( expression.startsWith(extendedEffectiveDateToken) ) {
			configCtx.assertTrue(expression.length() > extendedEffectiveDateToken.length(), "Invalid fileNamePattern token for full output: {0}", expression);
			return new DqdDtPatternTokenEffectiveDate(expression.substring(extendedEffectiveDateToken.length()));
		}

		if ( expression.equals("system") ) {
			return new DqdDtPatternTokenSystem();
		}

		if ( expression.equals("system.name") ) {
			return new DqdDtPatternTokenSystemName();
		}

		if ( expression.equals("model") ) {
			return new DqdDtPatternTokenModel();
		}

		if ( expression.equals("model.name") ) {
			return new DqdDtPatternTokenModelName();
		}

		// Anything else, including near misses such as 'processing.startX' or 'Model', is a
		// configuration error tied to the current configuration artifact.
		throw new DqdConfigException(configCtx.getCurrentConfigurationArtifact(), "Invalid fileNamePattern token for full output:" + expression);
	}


	// Token resolving for file pattern

	private static interface IDqdDtPatternToken {
		/**
		 * Each token yields its piece of the name from the processing and model at naming time.
		 */
		String getString(IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSourceModel model);
	}

	private static class DqdDtPatternTokenConstant implements IDqdDtPatternToken {
		private String token;

		public DqdDtPatternTokenConstant( String token ) {
			this.token = token;
		}

		@Override
		public String getString(IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSourceModel model) {
			return token;
		}
	}

	/**
	 * Formats the processing start date; the default pattern gives 14 digits.
	 */
	private static class DqdDtPatternTokenStart implements IDqdDtPatternToken {
		private final ThreadSafeSimpleDateFormat format;

		public DqdDtPatternTokenStart() {
			this("yyyyMMddHHmmss");
		}

		public DqdDtPatternTokenStart(String pattern) {
			format = new ThreadSafeSimpleDateFormat(pattern);
		}

		@Override
		public String getString(IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSourceModel model) {
			return format.format(processing.getStartDate());
		}
	}

	/**
	 * Works like the start token, but formats the processing's effective date.
	 */
	private static class DqdDtPatternTokenEffectiveDate implements IDqdDtPatternToken {
		private final ThreadSafeSimpleDateFormat format;

		public DqdDtPatternTokenEffectiveDate() {
			this("yyyyMMddHHmmss");
		}

		public DqdDtPatternTokenEffectiveDate(String pattern) {
			format = new ThreadSafeSimpleDateFormat(pattern);
		}

		@Override
		public String getString(IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSourceModel model) {
			return format.format(processing.getEffectiveDate());
		}
	}

	/**
	 * The system and model tokens read codes or names from the source model, so getFileName later
	 * replaces any slashes in them.
	 */
	private static class DqdDtPatternTokenSystem implements IDqdDtPatternToken {
		@Override
		public String getString(IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSourceModel model) {
			return model.getSystem().getCode();
		}
	}

	private static class DqdDtPatternTokenSystemName implements IDqdDtPatternToken {
		@Override
		public String getString(IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSourceModel model) {
			return model.getSystem().getName();
		}
	}

	private static class DqdDtPatternTokenModel implements IDqdDtPatternToken {
		@Override
		public String getString(IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSourceModel model) {
			return model.getCode();
		}
	}

	private static class DqdDtPatternTokenModelName implements IDqdDtPatternToken {
		@Override
		public String getString(IDqdRunnableProcessing processing, IDqdConfiguration.IDqdSourceModel model) {
			return model.getName();
		}
	}

}
