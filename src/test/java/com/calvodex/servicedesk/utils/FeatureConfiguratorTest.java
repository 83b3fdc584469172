/*
 * Checks which feature switches FeatureConfigurator reports for each product edition, and that the
 * global FAFR switch follows the GlobalConfig table. The edition tests go through featuresOf,
 * which sets the product.edition system property and then loads a fresh copy of the class, since
 * the edition is read when the class initialises. The FAFR test instead uses the normally loaded
 * singleton and changes the database between two calls. tearDown clears the property and resets
 * the flag after every test.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.InputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FeatureConfiguratorTest {

    /** Loads FeatureConfigurator anew, so that its static block reads the edition set now. */
    private static JSONObject featuresOf(String edition) throws Exception {
        // A null edition leaves the property as it is. After tearDown that means it is unset,
        // which the plain-edition test relies on.
        if (edition != null) {
            System.setProperty("product.edition", edition);
        }
        String name = FeatureConfigurator.class.getName();
        // Only FeatureConfigurator is defined by this loader; every other class, JSONObject
        // included, comes from the parent. That is why the returned JSONObject can be cast even
        // though the configurator's own Class differs from the test's.
        ClassLoader loader = new ClassLoader(FeatureConfiguratorTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name)) {
                    return super.loadClass(className, resolve);
                }
                // Reads the class bytes through the parent and defines them in this loader, so the
                // static initialiser runs again under the current property.
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // Reflection is needed because this Class is not the FeatureConfigurator the test was
        // compiled against. A direct cast would throw ClassCastException.
        Object configurator = loader.loadClass(name).getMethod("getInstance").invoke(null);
        return (JSONObject) configurator.getClass().getMethod("getFeaturesStatus").invoke(configurator);
    }

    /**
     * Sets PARAMVALUE on the GlobalConfig row whose PARAMETER is GLOBAL_FAFR_ENABLED.
     */
    private static void setGlobalFafr(String value) throws Exception {
        UpdateQueryImpl update = new UpdateQueryImpl("GlobalConfig");
        update.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "GLOBAL_FAFR_ENABLED", QueryConstants.EQUAL));
        update.setUpdateColumn("PARAMVALUE", value);
        ResourcesUtil.getInstance().update(update);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Resetting both values keeps tests independent of their order, including the opening
        // assertFalse in globalFafrIsReadOnEachCall.
        System.clearProperty("product.edition");
        setGlobalFafr("false");
    }

    @Test
    void thePlainEditionHasItsOwnSwitchesAndNoMspKeys() throws Exception {
        // With no edition set, the data-center switch is on, unapproved requesters are off, and
        // the two MSP-only keys are absent altogether.
        JSONObject features = featuresOf(null);
        assertTrue(features.getBoolean("is_dc_enabled"));
        assertFalse(features.getBoolean("is_unapproved_requester_enabled"));
        assertFalse(features.has("is_requesters_advisory_enabled"));
        assertFalse(features.has("is_worklog_count_enabled"));
    }

    @Test
    void mspAndScpShareTheirSwitchesAndSplitByLicence() throws Exception {
        JSONObject msp = featuresOf("MSP");
        JSONObject scp = featuresOf("SCP");
        for (JSONObject features : new JSONObject[] {msp, scp}) {
            assertFalse(features.getBoolean("is_dc_enabled"));
            assertTrue(features.getBoolean("is_unapproved_requester_enabled"));
            assertFalse(features.getBoolean("is_requesters_advisory_enabled"));
            assertTrue(features.getBoolean("is_worklog_count_enabled"));
        }
        // The licence split: helpcard and backup approver are on for MSP and off for SCP.
        assertTrue(msp.getBoolean("is_helpcard_enabled"));
        assertTrue(msp.getBoolean("backup_approver"));
        assertFalse(scp.getBoolean("is_helpcard_enabled"));
        assertFalse(scp.getBoolean("backup_approver"));
    }

    @Test
    void globalFafrIsReadOnEachCall() throws Exception {
        // The same instance is queried before and after the update, which shows the flag is not
        // cached in the singleton.
        FeatureConfigurator configurator = FeatureConfigurator.getInstance();
        assertFalse(configurator.getFeaturesStatus().getBoolean("is_global_fafr_enabled"));
        setGlobalFafr("true");
        assertTrue(configurator.getFeaturesStatus().getBoolean("is_global_fafr_enabled"));
    }
}
