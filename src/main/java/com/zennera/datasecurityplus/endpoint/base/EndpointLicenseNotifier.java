/*
 * Reports and enforces the endpoint license count. The allowed count comes from the license
 * property NumberOfEndpoints; when that property is missing or "0", a complementary count
 * decrypted once in the constructor is used instead. checkAndDisableEndpoints walks the endpoint
 * manager's configured computers and disables the enabled ones beyond the count. updateLicense,
 * updateEndpointLicense, checkEndpointLicense and getLicenseDetial all run it, so each of them may
 * switch endpoints off. getServerStatus maps a configured computer row to enabled, disabled or not
 * configured.
 */
package com.zennera.datasecurityplus.endpoint.base;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.manageengine.dsp.framework.component.base.LicenseDetails;
import com.manageengine.dsp.framework.component.base.LicenseNotifier;
import com.manageengine.dsp.framework.component.base.LicenseType;
import com.manageengine.dsp.framework.constants.ConfigurationStatus;
import com.manageengine.dsp.framework.constants.LoggerConstants;
import com.manageengine.dsp.framework.utils.LicenseUtil;
import com.zennera.datasecurityplus.endpoint.configuration.settings.EndpointDevicesHandler;
import com.zennera.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.zennera.datasecurityplus.endpoint.utils.EndPointUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EndpointLicenseNotifier implements LicenseNotifier{

    private static final Logger LOGGER = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    private static volatile EndpointLicenseNotifier instance = null;

    /**
     * Holds the complementary count as a string. It is set once in the private constructor and
     * read by every count lookup below.
     */
    private String complementaryCount;

    public static EndpointLicenseNotifier getInstance() {
        if(instance == null) {
            synchronized (EndpointLicenseNotifier.class) {
                if(instance == null) {
                    instance = new EndpointLicenseNotifier();
                }
            }
        }
        return instance;
    }

    private EndpointLicenseNotifier() {
        LOGGER.log(Level.INFO,"Initialing Endpoint LicenseNotifier...");
        try {
            // If decryption throws, the literal "50" is used instead, so a failed decryption still
            // leaves a numeric string here.
            complementaryCount = EndPointUtil.decrypt("NTA=");
        } catch (Exception e) {
            complementaryCount = "50";
            LOGGER.log(Level.SEVERE,"Exception for COMPLEMENTARY_COUNT ",e);
        }
        LOGGER.log(Level.INFO,"Endpoint LicenseNotifier COMPLEMENTARY_COUNT : {0}",complementaryCount);
    }

    @Override
    public Boolean updateLicense() throws Exception {
        // The boolean from checkEndpointLicense is discarded, so callers get TRUE whenever no
        // exception propagates.
        checkEndpointLicense();
        return Boolean.TRUE;
    }

    @Override
    public int getLicenseCount() {
        // A property value that is not an integer makes Integer.parseInt throw
        // NumberFormatException.
        String noOfEndpoints = LicenseUtil.getLicenseProperty("Endpoint","NumberOfEndpoints");
        if ((noOfEndpoints == null) || (noOfEndpoints.equals("0"))) {
            noOfEndpoints = complementaryCount;
        }
        return Integer.parseInt(noOfEndpoints);
    }

    public boolean updateEndpointLicense() throws Exception {
        String noOfEndpoints = LicenseUtil.getLicenseProperty("Endpoint","NumberOfEndpoints");
        if ((noOfEndpoints == null) || (noOfEndpoints.equals("0"))) {
            noOfEndpoints = complementaryCount;
        }
        int licenseCount = Integer.parseInt(noOfEndpoints);
        // The in-use count returned by the check is ignored here; only its disabling side effect
        // matters.
        checkAndDisableEndpoints(licenseCount);

        return Boolean.TRUE;
    }

    /**
     * Walks the configured computers in the map's iteration order; once licenseCount enabled
     * endpoints have been counted, each further enabled endpoint is disabled. For example, a count
     * of 50 with 53 enabled disables three and returns 50.
     */
    private Integer checkAndDisableEndpoints(int licenseCount) throws DataAccessException {
        int licensedEndpoints = 0;
        HashSet<Long> disableList = new HashSet<>();
        // Obtains the manager instance before the static configuredComputersList map is read.
        EndpointManager.getInstance();
        for (Map.Entry<Long,Row> entry : EndpointManager.configuredComputersList.entrySet()) {
            if((Boolean) entry.getValue().get("IS_ENABLED")) {
                licensedEndpoints = licensedEndpoints + 1;
                if(licenseCount < licensedEndpoints){
                    disableList.add(entry.getKey());
                }
            }
        }
        if(disableList.size()>0) {
            EndpointDevicesHandler.getInstance().enableDisableEndpoints(disableList,false);
        }
        // This equals the smaller of the enabled count and licenseCount. For example, 30 enabled
        // under a limit of 50 gives 30.
        return licensedEndpoints - disableList.size();
    }

    @Override
    public LicenseDetails getLicenseDetial() throws Exception {
        String noOfEndpoints = LicenseUtil.getLicenseProperty("Endpoint","NumberOfEndpoints");
        // Records that the complementary count is in use. For registered editions, this decides
        // whether the count is reported as purchased or as complementary.
        Boolean isFree50Applied = false;
        if ((noOfEndpoints == null) || (noOfEndpoints.equals("0"))) {
            noOfEndpoints = complementaryCount;
            isFree50Applied = true;
        }
        Long noOfEndpointsLng = Long.parseLong(noOfEndpoints);

        LicenseDetails licenseDetails = new LicenseDetails(EndpointProductNotification.getInstance().getModuleId(),LicenseType.COUNT);

        // Free and trial editions report the single count whatever its source. Registered editions
        // split it into a purchased and a complementary value, one of which is set to zero.
        if (LicenseUtil.isFreeEdition() == true || LicenseUtil.isTrialEdition() == true) {
            licenseDetails.setValueforFreeOrTrialEdn(noOfEndpointsLng);
        } else {
            if(isFree50Applied) {
                licenseDetails.setPurchasedValue(0L);
                licenseDetails.setComplementaryValueForRegisteredEdn(noOfEndpointsLng);
            } else{
                licenseDetails.setPurchasedValue(noOfEndpointsLng);
                licenseDetails.setComplementaryValueForRegisteredEdn(0L);
            }
        }
        // Building the details also enforces the limit, so excess enabled endpoints are disabled
        // as a side effect. The in-use value never exceeds the count.
        licenseDetails.setInUseValue(checkAndDisableEndpoints(Integer.parseInt(noOfEndpoints)).longValue());
        return licenseDetails;
    }

    public boolean checkEndpointLicense() throws Exception {
        int licensedEndpoints = 0;
        int licenseCount = getLicenseCount();
        licensedEndpoints = checkAndDisableEndpoints(licenseCount).intValue();
        // The check caps its result at licenseCount, so TRUE means spare capacity remains. With a
        // count of 50, 48 enabled gives TRUE, while 50 or more enabled gives FALSE.
        if(licensedEndpoints < licenseCount) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    @Override
    public ConfigurationStatus getServerStatus(Long serverID) throws Exception {
        // A null id, or an id with no configured row, yields NOT_CONFIGURED. Otherwise IS_ENABLED
        // picks ENABLED or DISABLED.
        ConfigurationStatus status = ConfigurationStatus.NOT_CONFIGURED;
        if(serverID != null){
            Row row = EndpointManager.getInstance().getConfiguredComputerRow(serverID);
            if(row != null){
                status = row.getBoolean("IS_ENABLED") ? ConfigurationStatus.ENABLED : ConfigurationStatus.DISABLED;
            }
        }
        return status;
    }

}
