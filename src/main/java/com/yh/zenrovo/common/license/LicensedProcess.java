/*
 * ConvertTask with an empty execute. While the third StartupGuard check is pending, construction
 * runs that check with this no-op task, which then clears its flag.
 */
package com.yh.zenrovo.common.license;

import ch.qos.logback.classic.Logger;

import com.yh.zenrovo.common.guard.StartupGuard;
import com.yh.zenrovo.common.log.YHLoggerFactory;
import com.yh.zenrovo.common.process.ConvertTask;

public class LicensedProcess extends ConvertTask {
    private static final Logger log = YHLoggerFactory.getLogger(LicensedProcess.class);

    private String name;

    public String getName() {
        return this.name;
    }

    public LicensedProcess(String name) {
        this.name = name;
        // Reading the flag first avoids the guard's lock once the third check is done.
        if (StartupGuard.thirdCheckPending) {
            StartupGuard.getInstance().verifyThird(this, name);
        }
    }

    @Override
    public void execute() {

    }
}
