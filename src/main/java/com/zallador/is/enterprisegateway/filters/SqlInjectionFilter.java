/*
 * Gateway filter that configures SQL injection protection, with separate switches for standard and
 * database-specific checks, a target database from the SQLInjectionDBList enum and a
 * comma-separated list of parameter names. setIData reads and validates these settings from an
 * IData. It throws a ValidationException with a localized message when the filter is enabled with
 * neither check on, when database checks are on with no database chosen, or when a parameter name
 * holds a character other than a letter, digit, underscore or dollar sign. getIData writes the
 * same keys back on top of the base IData, and clone copies every setting into a new filter with
 * the same name and parent rule.
 */
package com.zallador.is.enterprisegateway.filters;

import com.zallador.is.enterprisegateway.EnterpriseGatewayConstants;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRule;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.i18n.MessageFormatter;

import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 **********************************************
 * SqlInjectionFilter enables standard and database specific 
 * SQL injection protection to incoming requests.
 **********************************************
 */
public class SqlInjectionFilter extends EnterpriseGatewayFilter
		implements Cloneable {

    private boolean isDBSQLInjectionEnabled;
    private boolean isStdSQLInjectionEnabled;

    public SqlInjectionFilter(String filterName, EnterpriseGatewayRule parentRule) {
        super(filterName, parentRule, true);
    }

    /**
     * Defaults are no database and no parameters, which match the fallbacks setIData uses when
     * those keys are absent.
     */
    private EnterpriseGatewayConstants.SQLInjectionDBList SQLInjectionDB = EnterpriseGatewayConstants.SQLInjectionDBList.NONE;
    private String SQLInjectionParameters = "";

    /**
     * Make a deep copy of this class, copy all the fields by creating new object
     * of this Filter
     */
    @Override
    public SqlInjectionFilter clone() throws CloneNotSupportedException {
        super.clone();

        // The copy is filled through the setters, and the enum and String values are immutable, so
        // sharing them keeps the copy independent.
        SqlInjectionFilter sif = new SqlInjectionFilter(getName(), getParentRule());
        sif.setEnabled(isEnabled());
        sif.setDBSQLInjectionEnabled(isDBSQLInjectionEnabled());
        sif.setStdSQLInjectionEnabled(isStdSQLInjectionEnabled());
        sif.setSQLInjectionDB(getSQLInjectionDB());
        sif.setSQLInjectionParameters(getSQLInjectionParameters());

        return sif;
    }

    /**
     * Stores all fields of the class in an IData object
     *
     * @return IData object
     */
    @Override
    public IData getIData() {
        IData iData = super.getIData();
        IDataMap iDataMap = new IDataMap(iData);

        iDataMap.put("isSQLInjectionFilterEnabled", isEnabled());
        iDataMap.put("isDBSQLInjectionEnabled", isDBSQLInjectionEnabled);
        iDataMap.put("isStdSQLInjectionEnabled", isStdSQLInjectionEnabled);
        // The enum is stored by its constant name, which is the form that valueOf in setIData
        // expects back.
        iDataMap.put("SQLInjectionDBList", SQLInjectionDB.toString());
        iDataMap.put("SQLInjectionParameters", SQLInjectionParameters);

        return iDataMap.getIData();
    }

    /**
     * Sets the fields of the class based on the mappings from the IData object
     *
     * @param idata - IData to store the properties
     */
    @Override
    public void setIData(IData idata) throws ValidationException {
		super.setIData(idata);
		IDataMap iDataMap = new IDataMap(idata);

        // A missing flag counts as false, so an IData with none of these keys leaves the filter
        // disabled and passes the check below.
        setEnabled(iDataMap.getAsBoolean("isSQLInjectionFilterEnabled", Boolean.valueOf(false)));

        boolean isDBSQLInjectionFilterEnabled = iDataMap.getAsBoolean("isDBSQLInjectionEnabled", Boolean.valueOf(false));
        boolean isStdSQLInjectionFilterEnabled = iDataMap.getAsBoolean("isStdSQLInjectionEnabled", Boolean.valueOf(false));

        // The check applies only to an enabled filter. Example: enabled true with both check flags
        // false throws after the base fields and the enabled flag are set, but before the check
        // flags, database or parameters change.
        if (isEnabled() && !isDBSQLInjectionFilterEnabled && !isStdSQLInjectionFilterEnabled) {
            ResourceBundle bundle = BundleUtil.getBundle("com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");
            String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.28"));
            throw new ValidationException(failureMessage);
        }

		setDBSQLInjectionEnabled(isDBSQLInjectionFilterEnabled);
		setStdSQLInjectionEnabled(isStdSQLInjectionFilterEnabled);

        String DBName = iDataMap.getAsString("SQLInjectionDBList", "NONE");
        // The NONE comparison ignores case. For example, database checks on with the key absent
        // fall back to "NONE" and throw.
        if (isDBSQLInjectionEnabled() && (DBName.equalsIgnoreCase("NONE"))) {
            ResourceBundle bundle = BundleUtil.getBundle("com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");
            String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.29"));
            throw new ValidationException(failureMessage);
        }

        // Enum.valueOf matches the name exactly and throws IllegalArgumentException, not
        // ValidationException, when no constant has that name.
        SQLInjectionDB = EnterpriseGatewayConstants.SQLInjectionDBList.valueOf(iDataMap.getAsString(("SQLInjectionDBList"), "NONE"));

        String parameters = iDataMap.getAsString("SQLInjectionParameters", "");
        // An empty string splits into one empty element, which has no characters and passes. "id,
        // name" fails because " name" contains a space.
        String[] parametersList = parameters.split(",");
        validateParameters(parametersList);
        // The original string is stored rather than the split array, so getIData returns it
        // exactly as it was read.
        setSQLInjectionParameters(parameters);
    }

    /**
     * Validates the parameter names for the filter.
     *
     * @param parameters - list of parameter names stored in String[]
     * @throws ValidationException if a parameter name contains an invalid character.
     */
    private void validateParameters(String[] parameters) throws ValidationException {
        // The character class matches any single character that is not a letter, digit, underscore
        // or dollar sign, so find() succeeds on the first disallowed character anywhere in the
        // name.
        final String PARAMETER_NAME = "[^a-zA-Z0-9_$]";
        final Pattern parameterPattern = Pattern.compile(PARAMETER_NAME);
        for (String parameter : parameters) {
            final Matcher matcher = parameterPattern.matcher(parameter);
            if (matcher.find()) {
                ResourceBundle bundle = BundleUtil.getBundle("com.zallador.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle");
                String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.27"), new Object[]{parameter});
                throw new ValidationException(failureMessage);
            }
        }
    }

    public boolean isDBSQLInjectionEnabled() {
        return isDBSQLInjectionEnabled;
    }

    public void setDBSQLInjectionEnabled(boolean isDBSQLInjectionEnabled) {
        this.isDBSQLInjectionEnabled = isDBSQLInjectionEnabled;
    }

    public boolean isStdSQLInjectionEnabled() {
        return isStdSQLInjectionEnabled;
    }

    public void setStdSQLInjectionEnabled(boolean isStdSQLInjectionEnabled) {
        this.isStdSQLInjectionEnabled = isStdSQLInjectionEnabled;
    }

    public String getSQLInjectionParameters() {
        return SQLInjectionParameters;
    }

    public void setSQLInjectionParameters(String sQLInjectionParameters) {
        SQLInjectionParameters = sQLInjectionParameters;
    }

    public EnterpriseGatewayConstants.SQLInjectionDBList getSQLInjectionDB() {
        return SQLInjectionDB;
    }

    public void setSQLInjectionDB(EnterpriseGatewayConstants.SQLInjectionDBList sQLInjectionDB) {
        SQLInjectionDB = sQLInjectionDB;
    }
}
