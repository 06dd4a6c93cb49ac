/*
 * Provides the effective date from a named run parameter. The provider maps a
 * ParameterDateProviderBean to a factory whose create requires a non-empty parameter name. It then
 * builds a provider holding that name and an optional format, and the provider also exposes both
 * as its expected input. At run time the parameter value is accepted directly as a Date or parsed
 * from a String.
 */
package com.garnolor.dqd.engine.sources.date;

import com.garnolor.dqc.commons.util.DateUtil;
import com.garnolor.dqd.commons.exceptions.DqdConfigException;
import com.garnolor.dqd.commons.exceptions.DqdException;
import com.garnolor.dqd.commons.exceptions.DqdProcessingException;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactory;
import com.garnolor.dqd.commons.factory.IDqdRuntimeFactoryProvider;
import com.garnolor.dqd.config.core.IDqdConfiguration;
import com.garnolor.dqd.config.sources.date.ParameterDateProviderBean;
import com.garnolor.dqd.core.IDqdContext;
import com.garnolor.dqd.internal.factory.IDqdEffectiveDateProviderFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class ParameterDateProviderFactoryProvider implements IDqdRuntimeFactoryProvider<ParameterDateProviderBean> {
    @Override
    public Class<ParameterDateProviderBean> supports() {
        return ParameterDateProviderBean.class;
    }

    @Override
    public IDqdRuntimeFactory createFactory(ParameterDateProviderBean bean) {
        return new ParameterDateProviderFactory(bean);
    }

    private static class ParameterDateProviderFactory implements IDqdEffectiveDateProviderFactory {
        private ParameterDateProviderBean parameterDateProvider;

        private ParameterDateProviderFactory(ParameterDateProviderBean parameterDateProvider) {
            this.parameterDateProvider = parameterDateProvider;
        }

        /**
         * Only the parameter name is checked for emptiness. The format is passed on as is and may
         * be null, which selects the fallback parser.
         */
        @Override
        public IDqdEffectiveDateProvider create(IDqdContext context) throws DqdConfigException {
            String format = parameterDateProvider.getFormat();
            String parameter = parameterDateProvider.getParameter();
            context.assertNotEmpty(parameter, "Name of parameter is missing in {0} processing date provider.", getClass().getSimpleName());
            return new ParameterDateProviderImpl(parameter, format);
        }

        private class ParameterDateProviderImpl implements IDqdEffectiveDateProvider {
            private final DqdEffectiveDataProviderInput expectedInput;

            private final String parameter;
            private final String format;

            public ParameterDateProviderImpl(String parameter, String format) {
                this.parameter = parameter;
                this.format = format;
                // Built once from the same values, so expectedInputParamater returns the same
                // instance on every call.
                this.expectedInput = new DqdEffectiveDataProviderInput(parameter, format);
            }

            /**
             * Checks happen in order: a null map, then a missing or null value, then the value's
             * type. A Date is returned unchanged. A String is parsed with the configured format
             * when one is set, otherwise with DateUtil.parseUsDateWithException. Any other type,
             * such as an Integer, ends in the final exception.
             */
            @Override
            public Date getEffectiveDate(IDqdConfiguration.IDqdSystem system, Map<String, Object> parameters) throws DqdException {
                if (parameters == null) {
                    throw new DqdProcessingException("No parameters are defined.", new Object[0]);
                }
                Object dateObj = parameters.get(parameter);
                if (dateObj == null) {
                    throw new DqdProcessingException("Parameter {0} is not defined.", new Object[]{parameter});
                }
                if (dateObj instanceof Date) {
                    return (Date) dateObj;
                }
                if (dateObj instanceof String) {
                    // With a format set, a parse failure throws at once and the fallback parser is
                    // not tried.
                    if (format != null) {
                        // A new SimpleDateFormat is created per call, so the non-thread-safe
                        // formatter is never shared between calls.
                        SimpleDateFormat sdf = new SimpleDateFormat(format);
                        try {
                            return sdf.parse((String) dateObj);
                        } catch (ParseException e) {
                            throw new DqdProcessingException("Cannot parse date from parameter {0} using format {1}, value=''{2}''",
                                    new Object[]{parameter, format, dateObj});
                        }
                    }
                    try {
                        return DateUtil.parseUsDateWithException((String) dateObj);
                    } catch (ParseException e) {
                        throw new DqdProcessingException("Cannot parse date from parameter {0}, value=''{1}''",
                                new Object[]{parameter, dateObj});
                    }
                }

                throw new DqdProcessingException("Unknown type of parameter {0}.", new Object[]{parameter});
            }

            @Override
            public DqdEffectiveDataProviderInput expectedInputParamater() {
                return expectedInput;
            }
        }
    }

}
