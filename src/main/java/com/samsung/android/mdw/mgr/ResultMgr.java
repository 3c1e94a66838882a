/*
 * Decides which awakened device wins one wake-up round and reports that outcome for the local
 * device. init builds a ThreadHandle from the current config and wraps it in a fresh Thread.
 * prepare stores my competitor and starts that thread. The thread polls every millisecond until my
 * score exists, then calls resolveWinner: a Thanos device first, then the highest SNR or speech
 * power with a score window and a device-type rule, then a sniper override. report freezes the
 * final result fields, and _fireResult delivers them on a separate thread. After the deadline the
 * round's snapshot feeds the experience learner, and deInit or the next init clears the shared
 * state.
 */
package com.samsung.android.mdw.mgr;

import android.content.Context;

import com.samsung.android.mdw.config.AndroidConfig;
import com.samsung.android.mdw.def.DefCompete;
import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefExperience;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefScoreType;
import com.samsung.android.mdw.def.DefThanos;
import com.samsung.android.mdw.def.DefTime;
import com.samsung.android.mdw.mgr.base.IManager;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.HistoricCompetitor;
import com.samsung.android.mdw.misc.HistoricSearchFilter;
import com.samsung.android.mdw.misc.SniperItem;
import com.samsung.android.mdw.result.MdwResult;
import com.samsung.android.mdw.util.MdwEnvironment;
import com.samsung.android.mdw.util.date.DateUtils;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * mReported gates the whole round: once report() sets it, every later report() call returns false
 * until _deInit clears it. _deInit skips that reset while the debug camouflage flag exists.
 */
public class ResultMgr extends IManager {
    private final static String TAG = ResultMgr.class.getSimpleName();

    // **********************************************************************************
    // [start] To lock/unlock timestamp
    // **********************************************************************************
    private int    _getInitialCompeteAvoidTime() {
        /**** Time to wait after my score is caught before competing.
         * It grows with the kinds of devices seen recently.
         */
        final int FourWays = 50;
        // The values are milliseconds, listed in rising order. Every rule below only raises
        // nRetVal, so the result is the largest value among the experience base and every history
        // rule that matched. For example, a Pro device starts at 100, a competitor seen within the
        // hour lifts it to 200, and a BLE advertiser within three minutes lifts it to 300; with no
        // wearables it stays 300.
        final int Two_Four_Ways_5 = 100;
        final int Two_Four_Ways_M = 200;
        final int Two_Ways = 300;
        final int One_Ways_NB_Wearable = 450;
        final int One_Ways_WearOs_Watch = 650;

        // Overwritten by the experience branch below, so the 0 is never returned.
        int nRetVal = 0;

        /** Base time by experience level */
        DefExperience.Mode expMode = getMdw().getLearnerMgr().getExperienceLearner().getExpMode();
        // Levels are compared by getInt ordering: Veteran or higher gets 50, Pro up to Veteran
        // gets 100, and anything lower gets 300. The 200 value is never a base; only the
        // hour-history rule can produce it.
        if (expMode.getInt() >= DefExperience.Mode.Veteran.getInt()) {
            nRetVal = FourWays;
        } else if (expMode.getInt() >= DefExperience.Mode.Pro.getInt()){
            nRetVal = Two_Four_Ways_5;
	    } else {
            nRetVal = Two_Ways;
        }

        /** Any known competitor within the last hour */
        HistoricSearchFilter.Builder searchFlagBuilder = new HistoricSearchFilter.Builder();
        {
            // Counts any competitor seen within the last hour with a score cut line of 0.0. The
            // same builder instance serves all four queries below.
            HistoricSearchFilter searchFlag = searchFlagBuilder.setTimeBefore(DefTime.TimeUnitInHour)
                    .setScoreCutLine(0.0)
                    .build();
            Map<String, HistoricCompetitor> historicCompetitors = getMdw().getLearnerMgr().getExperienceLearner().getHistoricCompetitors(searchFlag);
            // A null or empty result leaves nRetVal unchanged. A hit raises only a lower value: a
            // Veteran base of 50 and a Pro base of 100 both become 200, while a base of 300 stays
            // 300.
            if (historicCompetitors != null && historicCompetitors.size() > 0) {
                MdwDebugLog.d(TAG, "historicCompetitors [" + historicCompetitors.size() + "]");
                if (nRetVal < Two_Four_Ways_M) {
                    nRetVal = Two_Four_Ways_M;
                }
            }
        }

        /** BtLe advertising competitors within the last 3 minutes */
        {
            // Narrows the history to BLE-advertise competitors within three minutes. A hit sets a
            // floor of 300.
            HistoricSearchFilter searchFlag = searchFlagBuilder.setProtocols(DefConnect.Protocol.BtLeAdvertise.getInt())
                    .setTimeBefore(DefTime.TimeUnitInThreeMinutes)
                    .setScoreCutLine(0.0)
                    .build();
            Map<String, HistoricCompetitor> historicCompetitorsSuperLatest = getMdw().getLearnerMgr().getExperienceLearner().getHistoricCompetitors(searchFlag);
            if (historicCompetitorsSuperLatest != null && historicCompetitorsSuperLatest.size() > 0) {
                MdwDebugLog.d(TAG, "historicCompetitorsSuperLatest [" + historicCompetitorsSuperLatest.size() + "]");
                if (nRetVal < Two_Ways) {
                    nRetVal = Two_Ways;
                }
            }
        }

        /** Wearables within the last hour */
        {
            // Takes device types whose index lies between Alliance and WearableEnd, seen within
            // the hour, with a score cut line of 0.1. A hit sets a floor of 450.
            HistoricSearchFilter searchFlag = searchFlagBuilder.setDeviceTypeIndexStart(DefDevice.Type.Alliance.getInt())
                    .setDeviceTypeIndexEnd(DefDevice.Type.WearableEnd.getInt())
                    .setTimeBefore(DefTime.TimeUnitInHour)
                    .setScoreCutLine(0.1)
                    .build();
            Map<String, HistoricCompetitor> historicOneWayWearables = getMdw().getLearnerMgr().getExperienceLearner().getHistoricCompetitors(searchFlag);
            if (historicOneWayWearables != null && historicOneWayWearables.size() > 0) {
                MdwDebugLog.d(TAG, "historicOneWayWearables [" + historicOneWayWearables.size() + "]");
                if (nRetVal < One_Ways_NB_Wearable) {
                    nRetVal = One_Ways_NB_Wearable;
                }
            }
        }

        /** Wearables within the last 30 minutes */
        {
            // Same device range as the previous block, but only within the last half hour. A
            // half-hour hit is also an hour hit, so a match here always ends at 650.
            HistoricSearchFilter searchFlag = searchFlagBuilder.setDeviceTypeIndexStart(DefDevice.Type.Alliance.getInt())
                    .setDeviceTypeIndexEnd(DefDevice.Type.WearableEnd.getInt())
                    .setTimeBefore(DefTime.TimeUnitInHalfHour)
                    .setScoreCutLine(0.1)
                    .build();
            Map<String, HistoricCompetitor> historicWearOsWatch = getMdw().getLearnerMgr().getExperienceLearner().getHistoricCompetitors(searchFlag);
            if (historicWearOsWatch != null && historicWearOsWatch.size() > 0) {
                MdwDebugLog.d(TAG, "historicWearOsWatch [" + historicWearOsWatch.size() + "]");
                if (nRetVal < One_Ways_WearOs_Watch) {
                    nRetVal = One_Ways_WearOs_Watch;
                }
            }
        }
        MdwDebugLog.d(TAG, "_getInitialCompeteAvoidTime [" + nRetVal + "]");
        return nRetVal;
    }
    // **********************************************************************************
    // [end] To lock/unlock timestamp
    // **********************************************************************************

    // **********************************************************************************
    // [start] Thread
    // **********************************************************************************
    private class ThreadHandle implements Runnable {
        private final String THREAD_TAG = ResultMgr.class.getSimpleName() + "::" + ThreadHandle.class.getSimpleName();
        /**
         * Both durations are milliseconds. mDurationEntire fixes the hard cut measured from run()
         * start. mDurationToReportUser is measured from the moment my score is first caught.
         */
        private int mDurationEntire = 0;
        private int mDurationToReportUser = 0;
        /**
         * Wall-clock timestamps in milliseconds. All are 0 until run() assigns them. The report
         * thread in _fireResult reads them through the getters below.
         */
        private long mTsThInitated = 0;
        private long mTsThStarted = 0;
        private long mTsThScoreCaught = 0;
        private long mTsThUnLockShield = 0;
        private long mTsThFinished = 0;
        private long mTsThToReport = 0;
        private long mTsThToCut = 0;

        private long getTsThInitated() {
            return this.mTsThInitated;
        }
        private long getTsThStarted() {
            return this.mTsThStarted;
        }
        /**
         * If my score is never caught, this still holds the start + entire value set at the top of
         * run(). In that case the delay computed in _fireResult is measured against that time.
         */
        private long getTsThScoreCaught() {
            return this.mTsThScoreCaught;
        }
        private long getTsThUnLockShield() {
            return this.mTsThUnLockShield;
        }
        private long getTsThFinished() {
            return this.mTsThFinished;
        }
        private long getTsThToReport() { return this.mTsThToReport; }
        private long getTsThToCut() { return this.mTsThToCut; }

        /**
         * Only the creation time is stamped here. Every other timestamp stays 0 until run()
         * starts, so an unstarted handle reports zeros.
         */
        public ThreadHandle(int durationToReportUser, int durationEntire) {
            MdwDebugLog.d(THREAD_TAG, "Result Manager Thread Handle created, requested for [" + durationEntire + "]ms");
            this.mDurationEntire = durationEntire;
            this.mDurationToReportUser = durationToReportUser;
            this.mTsThInitated = System.currentTimeMillis();
            this.mTsThStarted = 0;
            this.mTsThScoreCaught = 0;
            this.mTsThUnLockShield = 0;
            this.mTsThFinished = 0;
            this.mTsThToReport = 0;
            this.mTsThToCut = 0;
        }

        /**
         * Lets the thread decide before the unlock shield ends. It returns true only when all of
         * these hold: the hour history is non-null, at least two devices are awake, the history
         * holds at least one entry but fewer than the awake count, and CompetitorMgr says every
         * awakened device has joined. For example, with 1 known device and 2 awakens it checks
         * joining, but with 2 and 2 it returns false.
         */
        private boolean _checkAllKnownDevicesAreJoined(Map<String, HistoricCompetitor> historicCompetitors) {
            MdwDebugLog.d(THREAD_TAG, "_checkAllKnownDevicesAreJoined");
            if (historicCompetitors == null) {
                return false;
            }
            // With fewer than two awakened devices there is nothing to compare early, so Step9 and
            // Step10 handle the round.
            if (getMdw().getCompetitorMgr().getAwakensCnt() < 2) {
                return false;
            }

            boolean rVal = false;
            // The history size must be strictly below the awake count. So at least one device
            // beyond those seen in the last hour must be awake before the early check can pass.
            if (historicCompetitors.size() >= 1 && historicCompetitors.size() < getMdw().getCompetitorMgr().getAwakensCnt()) {
                if (getMdw().getCompetitorMgr().getAllAwakenDevicesAreJoined()) {
                    rVal = true;
                }
            }
            if (rVal) {
                MdwDebugLog.d(TAG, "All known devices are joined at : " + DateUtils.getCurrentTimeStr());
            }
            return rVal;
        }

        /**
         * Runs one round. It polls in 1 ms steps until the cut time, resolves and reports at most
         * once, then force-reports if nothing went out, feeds the round to the learner, and clears
         * mThreadHandle only if this handle is still the current one.
         */
        @Override
        public void run() {
            MdwDebugLog.d(THREAD_TAG, "Result Resolving Thread started");
            long nTsNow = System.currentTimeMillis();
            this.mTsThStarted = nTsNow;
            // Every deadline starts at start + entire; for example, with entire = 3000 and a start
            // at T, all four equal T+3000. Step4 later pulls the report and unlock times earlier
            // once my score appears, while the cut time never moves.
            this.mTsThToReport = this.mDurationEntire + this.mTsThStarted;
            this.mTsThToCut = this.mDurationEntire + this.mTsThStarted;
            this.mTsThScoreCaught = this.mDurationEntire + this.mTsThStarted;
            this.mTsThUnLockShield = this.mDurationEntire + this.mTsThStarted;

            MdwDebugLog.d(THREAD_TAG, "mDurationToReportUser : " + this.mDurationToReportUser);
            MdwDebugLog.d(THREAD_TAG, "mDurationEntire : " + this.mDurationEntire);
            MdwDebugLog.d(THREAD_TAG, "*********************** [Step#1 Starting....] ***********************");
            MdwDebugLog.d(THREAD_TAG, "TsThStarted ["    + DateUtils.getTimeStr(this.mTsThStarted) + "], [" + this.mTsThStarted + "]");
            MdwDebugLog.d(THREAD_TAG, "TsThToReport ["   + DateUtils.getTimeStr(this.mTsThToReport) + "], [Not determined yet]");
            MdwDebugLog.d(THREAD_TAG, "TsThToCut ["      + DateUtils.getTimeStr(this.mTsThToCut) + "], [" + this.mTsThToCut + "]");
            MdwDebugLog.d(THREAD_TAG, "**********************************************************************");

            // Only logging and the force-report check after the loop use this early read; the loop
            // re-reads the value on every pass.
            Competitor mine = getMyCompetitor();
            long mTsToCheckAllAwakensAreJoined = this.mTsThStarted + this.mDurationEntire;
            // The avoid time is capped by the report duration. For example, an avoid time of 650
            // with a report duration of 500 gives 500, so the unlock shield never ends after the
            // report deadline.
            int nUnLockAvoidMillis = _getInitialCompeteAvoidTime();
            nUnLockAvoidMillis = (this.mDurationToReportUser < nUnLockAvoidMillis) ? this.mDurationToReportUser : nUnLockAvoidMillis;

            // Pushed to 50 ms after the score catch in Step4, then rescheduled every 50 ms in
            // Step9.
            long mTsToMakeResult = this.mTsThStarted + mDurationEntire;
            boolean bReported = false;
            boolean bResultExist = false;
            // The hour history is fetched once per round, before the loop. Step7 compares this
            // fixed map against the awake devices that change as the round goes on.
            Map<String, HistoricCompetitor> historicCompetitors = getMdw().getLearnerMgr().getExperienceLearner().getHistoricCompetitors(
                    new HistoricSearchFilter.Builder()
                            .setTimeBefore(DefTime.TimeUnitInHour)
                            .setScoreCutLine(0.0)
                            .build()
            );

            try {
                // The loop ends only on interrupt, on passing the cut time, or on an exception. A
                // successful report does not end it: Step3 then just sleeps until the cut time.
                while (true) {
                    /** Step0. Break check first */
                    if (Thread.currentThread().isInterrupted() == true) {
                        MdwLog.w(THREAD_TAG, "Root Thread interupted by System");
                        break;
                    }

                    nTsNow = System.currentTimeMillis();
                    /***  Primary conditions */
                    /** Step1. Check time expire at first */
                    if (nTsNow > this.mTsThToCut) {
                        MdwLog.w(THREAD_TAG, "Root Thread breaking, Time expired [" + DateUtils.getTimeStr(mTsThToCut) + "], [" + this.mTsThToCut + "]");
                        break;
                    }
                    // Re-read on every pass because prepare and _deInit write mMyCompetitor from
                    // other threads.
                    mine = getMyCompetitor();

                    /***  Secondary conditions */
                    /** Step2. Check null management  */
                    if (mine == null) {
                        MdwLog.w(THREAD_TAG, "Something wrong. Mine is null");
                        Thread.sleep(1); // 1ms
                        continue;
                    }

                    /** Step3. Wait for my score, nothing to do once reported */
                    if (mine.hasScore() == false || getReported() == true) {
                        Thread.sleep(1); // 1ms
                        continue;
                    }

                    /** Step4. My score is caught for the first time */
                    if (bResultExist == false) {
                        this.mTsThScoreCaught = nTsNow;
                        this.mTsThToReport = mTsThScoreCaught + this.mDurationToReportUser;
                        this.mTsThUnLockShield = nTsNow + nUnLockAvoidMillis;
                        mTsToCheckAllAwakensAreJoined = nTsNow + 50;
                        MdwLog.d(THREAD_TAG, "*********************** [Step#2 My Score detected with : " + mine.getScore() + " ***********************");
                        MdwDebugLog.d(THREAD_TAG, "TsThStarted                   [" + DateUtils.getTimeStr(this.mTsThStarted) + "], [" + this.mTsThStarted + "]");
                        MdwDebugLog.d(THREAD_TAG, "TsThUnLockShield              [" + DateUtils.getTimeStr(this.mTsThUnLockShield) + "], [" + this.mTsThUnLockShield + "]");
                        MdwDebugLog.d(THREAD_TAG, "TsToCheckAllAwakensAreJoined  [" + DateUtils.getTimeStr(mTsToCheckAllAwakensAreJoined) + "], [" + mTsToCheckAllAwakensAreJoined + "]");
                        MdwDebugLog.d(THREAD_TAG, "TsThToReport                  [" + DateUtils.getTimeStr(this.mTsThToReport) + "], [" + this.mTsThToReport + "]");
                        MdwDebugLog.d(THREAD_TAG, "**********************************************************************");
                        // The Step9 check starts at the same time as the first Step7 check. It
                        // still waits behind the unlock shield in Step8.
                        mTsToMakeResult = mTsToCheckAllAwakensAreJoined;
                        bResultExist = true;
                    }

                    // Step5. Someone else marked himself as won. Lose by force and report
                    Competitor othersWonMarkOnAwakens = getMdw().getCompetitorMgr().getOthersMarkedWonOnAwakens();
                    if (othersWonMarkOnAwakens != null) {
                        MdwLog.w(THREAD_TAG, "Won Mark Detected!");
                        mine.setResult(DefResult.Type.LostForced);
                        mine.setResultReason("ForcedLost");
                        mine.setResultDesc("Someone says he's won already.");
                        othersWonMarkOnAwakens.setResult(DefResult.Type.WonForced);
                        othersWonMarkOnAwakens.setResultReason("ForcedWon");
                        othersWonMarkOnAwakens.setResultDesc("Won from his mark. Don't know but he says he's won.");
                        _setWinner(othersWonMarkOnAwakens);
                        report();
                        Thread.sleep(1); // 1ms
                        continue;
                    }

                    // Step6. Invalid wakeup is reported as lost at once
                    if (mine.isInvalidWakeUp() == true) {
                        MdwLog.w(THREAD_TAG, "Mine is invalid wakeup");
                        mine.setResult(DefResult.Type.LostInvalidWakeup);
                        mine.setResultReason("InvalidWakeup");
                        mine.setResultDesc("Invalid Wakeup. Not for my voice or not for wakeup word.");
                        _setWinner(null);
                        report();
                        Thread.sleep(1); // 1ms
                        continue;
                    }

                    // Step7. Find winner early if all known devices are joined
                    if (getReported() == false && nTsNow > mTsToCheckAllAwakensAreJoined) {
                        if (_checkAllKnownDevicesAreJoined(historicCompetitors) == true) {
                            if (resolveWinner() == true) {
                                if (report() == false) {
                                    MdwLog.w(THREAD_TAG, "Failed to report result");
                                }
                            }
                        }

                        mTsToCheckAllAwakensAreJoined = nTsNow + 50;
                    }

                    // Step8. Can't go on before unlock time
                    if (nTsNow < this.mTsThUnLockShield) {
                        Thread.sleep(1); // 1ms
                        continue;
                    }

                    // Step9. Find winner if all awaken devices are joined
                    if (getReported() == false && nTsNow > mTsToMakeResult) {
                        boolean bAllDevicesAreJoined = getMdw().getCompetitorMgr().getAllAwakenDevicesAreJoined();
                        if (bAllDevicesAreJoined == true) {
                            if (resolveWinner() == true) {
                                if (report() == false) {
                                    MdwLog.w(THREAD_TAG, "Failed to report result");
                                }
                            }
                        }

                        mTsToMakeResult = nTsNow + 50;
                    }

                    // Step10. Report by deadline
                    if (getReported() == false && nTsNow > mTsThToReport) {
                        MdwLog.w(THREAD_TAG, "It's time to report user at [" + DateUtils.getTimeStr(mTsThToReport) + "]");
                        if (resolveWinner() == false) {
                            // If it can't find winner, report general error.
                            mine.setResult(DefResult.Type.WonErrored);
                            mine.setResultReason("RequestTimeout");
                            mine.setResultDesc("Request Timeouted. It spent too much time to find winner.");
                            _setWinner(mine);
                        }

                        bReported = report();
                        if (bReported == false) {
                            MdwLog.w(THREAD_TAG, "Failed to report result");
                            // On failure the next try waits 100 ms. On success the deadline moves
                            // to the cut time so this step does not fire again.
                            mTsThToReport += 100;
                        } else {
                            this.mTsThToReport = this.mTsThToCut;
                            MdwLog.d(THREAD_TAG, "Can break Now but not...");
                        }
                    }

                    Thread.sleep(1);
                }
            } catch (InterruptedException ex) {
                // Returns without the force report, learning, or clearing mThreadHandle.
                MdwDebugLog.e(THREAD_TAG, "Root Thread Catch interrupt at [" + nTsNow + "] : " + ex.getMessage());
                return;
            } catch (NullPointerException ex) {
                // Same early return as the interrupt path.
                MdwDebugLog.e(THREAD_TAG, "Root Thread NPE caught at [" + nTsNow + "] : " + ex.getMessage());
                return;
            } catch (Exception ex) {
                // Any other exception reports whatever the final-result fields hold if nothing
                // went out yet, then returns without learning.
                MdwDebugLog.e(THREAD_TAG, "Root Thread Error caught at [" + nTsNow + "] : " + ex.getMessage());
                if (getReported() == false) {
                    report();
                }
                return;
            }

            // Reached after a cut-time or interrupt-flag break. It uses the same fallback as
            // Step10 so every normal exit with a known competitor produces a report.
            if (getReported() == false && mine != null) {
                MdwLog.w(THREAD_TAG, "Force reporting");
                if (resolveWinner() == false) {
                    mine.setResult(DefResult.Type.WonErrored);
                    mine.setResultReason("RequestTimeout");
                    mine.setResultDesc("Request Timeouted. It spent too much time to find winner.");
                    _setWinner(mine);
                }
                report();
            }

            // Learn from this round
            Map<String, Competitor> competitorMap = getMdw().getCompetitorMgr().getSnapshotForAwakens(THREAD_TAG + "::Learning");
            MdwDebugLog.d(THREAD_TAG, "*********************** [Step#4 Learning....] ***********************");
            if (competitorMap != null) {
                if (getMdw().getLearnerMgr().getExperienceLearner().learn(competitorMap) == false) {
                    MdwLog.e(THREAD_TAG, "Failed to Learn");
                }
            } else {
                if (bReported == false) {
                    MdwLog.e(THREAD_TAG, "Failed to Learn");
                }
            }
            MdwDebugLog.d(THREAD_TAG, "**********************************************************************");

            // Finish
            this.mTsThFinished = System.currentTimeMillis();
            MdwDebugLog.d(THREAD_TAG, "*********************** [Step#5 Finalizing....] ***********************");
            MdwDebugLog.d(THREAD_TAG, "TsThInitated ["  + DateUtils.getTimeStr(this.mTsThInitated) + "], [" + this.mTsThInitated + "]");
            MdwDebugLog.d(THREAD_TAG, "TsThStarted ["   + DateUtils.getTimeStr(this.mTsThStarted) + "], [" + this.mTsThStarted + "]");
            MdwDebugLog.d(THREAD_TAG, "TsThToReport ["  + DateUtils.getTimeStr(this.mTsThToReport) + "], [" + this.mTsThToReport + "]");
            MdwDebugLog.d(THREAD_TAG, "TsThFinished ["  + DateUtils.getTimeStr(this.mTsThFinished) + "], [" + this.mTsThFinished + "]");
            MdwDebugLog.d(THREAD_TAG, "Reported At ["   + DateUtils.getTimeStr(this.mTsThFinished) + "], [" + this.mTsThFinished + "]");
            MdwDebugLog.d(THREAD_TAG, "TsThToCut ["     + DateUtils.getTimeStr(this.mTsThToCut) + "], [" + this.mTsThToCut + "]");
            MdwDebugLog.d(THREAD_TAG, "Thread Finished. Ran for [" + Long.toString(this.mTsThFinished - this.mTsThStarted) + "]ms.");
            MdwDebugLog.d(THREAD_TAG, "**********************************************************************");
            getMdw().getCompetitorMgr().showAwakens("At Resulting Thread Summerizing");
            // Clearing the handle makes the next _getThreadHandle() build a new one from the
            // current config. A newer round's handle is left alone.
            if (mThreadHandle == ThreadHandle.this) {
                mThreadHandle = null;
            }
        }
    }

    /**
     * A Thread can be started only once, so _init creates a new one for each round around the
     * current handle.
     */
    private Thread      mResolveThread = null;
    private boolean     mResolveThreadInterrupted;
    private ThreadHandle mThreadHandle = null;
    private Thread _getResolveThread() {
        return mResolveThread;
    }
    private void setResolveThread(Thread thread) {
        mResolveThread = thread;
    }
    /**
     * Builds the handle lazily. The configured report time is clamped into the DefCompete guard
     * range, and the entire duration uses the onboarding value when Thanos onboarding mode is set.
     * For example, a configured time above the maximum becomes the maximum.
     */
    private ThreadHandle _getThreadHandle() {
        if (mThreadHandle == null) {
            AndroidConfig config = getMdw().getConfig();
            int nTimeToReport = config.getTimeToReport();
            if (nTimeToReport > DefCompete.GUARD_TIME_MAXIMUM_REPORT_TO_USER) {
                nTimeToReport = DefCompete.GUARD_TIME_MAXIMUM_REPORT_TO_USER;
            } else if (nTimeToReport < DefCompete.GUARD_TIME_MINIMUM_REPORT_TO_USER) {
                nTimeToReport  = DefCompete.GUARD_TIME_MINIMUM_REPORT_TO_USER;
            }
            // Only logs when the clamped value differs from the default. The clamped value is used
            // in every case.
            if (nTimeToReport != DefCompete.GUARD_TIME_REPORT_TO_USER) {
                MdwLog.w(TAG, "User request specific time as [" + nTimeToReport + "]ms");
            }

            int mDurationEntire = DefCompete.GUARD_TIME_TO_RUN;
            if (config.getThanosMode() == DefThanos.Mode.OnBoarding) {
                mDurationEntire = DefThanos.Onboarding.GUARD_TIME_TO_RUN;
            }

            mThreadHandle = new ThreadHandle(nTimeToReport, mDurationEntire);
        }

        return mThreadHandle;
    }
    /**
     * Starts the thread only from the NEW state, so calling prepare twice without a new init
     * returns false. An IllegalThreadStateException is logged but still counts as success; any
     * other exception returns false.
     */
    private boolean    _startResolveThread() {

        Thread  task = _getResolveThread();
        if (task == null) {
            MdwLog.e(TAG, "thread is not created");
            return false;

        }
        boolean bSuccess = true;
        try {
            Thread.State state = task.getState();
            if (state != Thread.State.NEW) {
                MdwDebugLog.d(TAG, "thread is not in New [" + state + "]");
                return false;
            }
            task.start();
        } catch (IllegalThreadStateException ex){
            MdwDebugLog.w(TAG,"Already started!. Check Logic");
        } catch (Exception ex){
            bSuccess = false;
            MdwLog.w(TAG,"fail to start thread but ignored");
        }

        if (bSuccess == true) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * The field is cleared before interrupting, so callers immediately see no thread. join waits
     * at most 10 ms, so the old run() may still be finishing afterwards. The method returns false
     * only if the calling thread is interrupted while joining.
     */
    private boolean    _stopResolveThread() {
        Thread  task = _getResolveThread();
        boolean bSuccess = true;
        if (task != null) {
            setResolveThread(null);
            try {
                task.interrupt();
                task.join(10);
            } catch (InterruptedException ex) {
                MdwDebugLog.e(TAG, "Failed to stop running thread. Critical : " + ex.getMessage());
                bSuccess = false;
            }
        }
        return bSuccess;
    }
    // **********************************************************************************
    // [end] Thread
    // **********************************************************************************

    // **********************************************************************************
    // [start] constructor
    // **********************************************************************************
    private Competitor mWinner;
    /**
     * mWinner holds the object returned by competitor.clone(), not the caller's reference. The
     * mFinalResult fields are written by report() and read later by the _fireResult thread.
     */
    private Competitor mMyCompetitor;
    private String      mFinalResultReason;
    private String      mFinalResultDesc;
    private DefResult.Type mFinalResult;

    private boolean mInitiated = false;
    /**
     * With the debug camouflage flag present, the manager starts as already reported with a
     * WonErrored timeout result, so report() refuses every call. _deInit keeps that state.
     */
    public ResultMgr() {
        mInitiated = false;

        mReported = false;
        mTsReported = 0;

        if (getMdw().getDebugMgr().isExistCamouflage() == true) {
            _setReported(true);
            mFinalResult = DefResult.Type.WonErrored;
            mFinalResultReason = "RequestTimeout";
            mFinalResultDesc = "Request Timeouted. It spent too much time to find winner.";
        }
        mWinner = null;
        mMyCompetitor = null;

        mInitiated = false;

        mResolveThread = null;
        mThreadHandle = null;
        mMdwEnv = new MdwEnvironment();
    }
    // **********************************************************************************
    // [end] constructor
    // **********************************************************************************

    // **********************************************************************************
    // [start] IManager interface
    // **********************************************************************************
    private MdwEnvironment mMdwEnv;
    /**
     * init succeeds only if both the base class and _init succeed. _init tears down any previous
     * round first.
     */
    public boolean init(Context context)   {
        boolean bSuccess = true;
        if (super.init(context) == false) {
            MdwLog.e(TAG, "Failed to init super");
            return false;
        }

        bSuccess &= _init();
        if (!bSuccess) {
            MdwLog.e(TAG, "Failed to init");
        }

        return bSuccess;
    }
    /**
     * Initializes lazily if needed, then binds my competitor and starts the resolve thread. The
     * thread reads mMyCompetitor through getMyCompetitor on every loop pass.
     */
    public boolean prepare(Competitor mine)    {
        boolean bSuccess = true;
        if (getInitiated() != true) {
            MdwLog.w(TAG, "prepare :: Not initiated. init now");
            bSuccess = init(getCtx());
            if (bSuccess == false) {
                MdwLog.d(TAG, "prepare :: Failed to initiated");
                return bSuccess;
            }
        }
        mMyCompetitor = mine;
        bSuccess = _startResolveThread();
        return bSuccess;
    }
    /**
     * Does not start anything; the thread is started in prepare. It checks only that init ran and
     * a thread exists, and a non-NEW state is just logged while true is still returned.
     */
    public boolean start()     {
        Thread task = null;
        if (getInitiated() != true) {
            MdwLog.w(TAG, "start :: Not initiated. ");
            return false;
        }
        task = _getResolveThread();
        if (task == null) {
            MdwLog.e(TAG, "thread is not created");
            return false;

        }
        Thread.State state = task.getState();
        if (state != Thread.State.NEW) {
            MdwDebugLog.w(TAG, "thread is not in New [" + state + "]");
        }

        return true;
    }
    /**
     * Delegates to _deInit, which stops the thread and resets the round state.
     */
    public boolean deInit()    {
        MdwLog.d(TAG, "ResultMgr::deInit");
        boolean bSuccess = true;
        bSuccess = _deInit();
        return bSuccess;
    }
    // **********************************************************************************
    // [end] IManager interface
    // **********************************************************************************

    // **********************************
    // report
    // **********************************
    private boolean     mReported;
    /**
     * Read by the resolve thread on every pass and by report() to refuse duplicates.
     */
    public boolean getReported() {
        return mReported;
    }
    private void _setReported(boolean bReported) {
        mReported = bReported;
    }
    /**
     * Set when report() succeeds and reset to 0 in _deInit. Used in the duplicate-report log
     * message.
     */
    private long         mTsReported;
    public long getTsReported() {
        return mTsReported;
    }
    private void _setTsReported(long ts) {
        mTsReported = ts;
    }



    private boolean getInitiated() {
        return mInitiated;
    }
    /**
     * _deInit runs first, so an old thread is interrupted and mThreadHandle is cleared.
     * _getThreadHandle then builds a new handle from the current config.
     */
    private boolean _init() {
        MdwDebugLog.d(TAG, "ResultMgr::_init");
        _deInit();

        ThreadHandle  thrHandle = _getThreadHandle();
        if (thrHandle == null) {
            MdwLog.d(TAG,"ResultMgr::_init : can't make threadHandle");
            return false;
        }

        setResolveThread(new Thread(thrHandle, TAG + "::" + ThreadHandle.class.getSimpleName()));
        /*** Init Sequence must be over if Created!  */
        mInitiated = true;
        MdwDebugLog.d(TAG, "ResultMgr::_init::initiated : " + mInitiated);

        return true;
    }
    /**
     * Dropping mThreadHandle here also makes the old run() skip its own clearing, because its
     * handle is no longer the current one.
     */
    private boolean _stop() {
        boolean bSuccess = true;

        if (mResolveThread != null) {
            if (_stopResolveThread() == false) {
                MdwLog.w(TAG,"ResultMgr::_stop : can't stop running Thread");
                bSuccess = false;
            }
            mResolveThread = null;
        }

        if (mThreadHandle != null) {
            mThreadHandle = null;
        }

        return bSuccess;
    }
    /**
     * Resets the result to the WonErrored timeout defaults, so a report without a resolved result
     * carries that reason. mReported is left untouched while camouflage is present.
     */
    private boolean _deInit()   {
        boolean bSuccess = true;

        bSuccess = _stop();

        _setTsReported(0);
        if (getMdw().getDebugMgr().isExistCamouflage() == false) {
            _setReported(false);
            mFinalResult = DefResult.Type.WonErrored;
            mFinalResultReason = "RequestTimeout";
            mFinalResultDesc = "Request Timeouted. It spent too much time to find winner.";
        }
        mWinner = null;
        mMyCompetitor = null;

        mInitiated = false;
        return bSuccess;
    }

    // **********************************
    //  setter
    // **********************************
    protected void _setWinner(Competitor competitor) {
        // Logs a warning only when an existing winner is replaced by a different device. Otherwise
        // it logs the new value.
        if (mWinner != null && mWinner.checkSameDevice(competitor) == false) {
            MdwLog.w(TAG, "Winner will be replaced from [" + mWinner.getSignature() + "][" + mWinner.hasScore() + "]"
                    + " to [" + competitor.getSignature() + "][" + competitor.hasScore() + "]");
        } else {
            if (competitor == null) {
                MdwDebugLog.d(TAG, "Winner will be set as NULL");
            } else {
                MdwDebugLog.d(TAG, "Winner will be set [" + competitor.getSignature() + "][" + competitor.hasScore() + "]");
            }
        }

        if (competitor == null) {
            mWinner = null;
        } else {
            mWinner = competitor.clone();
        }
    }
    /**
     * Bound by prepare and cleared by _deInit. May be null before prepare or after deInit.
     */
    public  Competitor getMyCompetitor() {
        return mMyCompetitor;
    }
    /**
     * Returns the clone stored by _setWinner, or null when no winner is set.
     */
    public  Competitor getWinner() {
        return mWinner;
    }



    // **********************************
    // report
    // **********************************
    protected boolean   report() {
        // Returns false only when a report already went out; otherwise it returns true even if a
        // NullPointerException was caught. The order is: refresh CompetitorMgr entries, compute
        // the final fields, set the flag, dump the log, then fire.
        MdwDebugLog.d(TAG, "It will report as described on winner and my items. So fill it first");
        if (getReported() == true) {
            MdwLog.e(TAG, "Already reported at : " + DateUtils.getTimeStr(getTsReported()));
            return false;
        }

        /*** Step1. Add some information */
        try {
            Competitor winner = getWinner();
            // Pushes my competitor and the winner into CompetitorMgr first, so the snapshot taken
            // by the report thread includes their latest results.
            getMdw().getCompetitorMgr().updateAwakenCompetitor(mMyCompetitor);
            getMdw().getCompetitorMgr().updateAwakenCompetitor(winner);

            /*** Filter some errors */
            if (mMyCompetitor.isInvalidWakeUp() == true) {
                mFinalResult = DefResult.Type.LostInvalidWakeup;
                mFinalResultReason = "InvalidWakeup";
                mFinalResultDesc = "Invalid Wakeup. Not for my voice or not for wakeup word.";
            } else if (mMyCompetitor.hasScore() == false) {
                mFinalResult = DefResult.Type.ErrorScoreNotFound;
                mFinalResultReason = "NoScoreDetected";
                mFinalResultDesc = "No score detected.";
            } else {
                mFinalResult = mMyCompetitor.getResult();
                mFinalResultReason = mMyCompetitor.getResultReason();
                mFinalResultDesc = mMyCompetitor.getResultDesc();
            }

            MdwLog.i(TAG, "*********************** [Step#3 Report Summerizing] *********************************************************");
            MdwLog.i(TAG, "*Mine   [" + mMyCompetitor.getResult() + " / " + mMyCompetitor.getResultReason() + " / " + mMyCompetitor.getResultDesc() + "]");
            if (mMyCompetitor.checkSameDevice(winner) == false) {
                if (winner != null) {
                    MdwLog.i(TAG, "*Winner [" + winner.getSignature() + " / " + winner.getResult() + " / " + winner.getResultReason() + " / " + winner.getResultDesc() + "]");
                } else {
                    MdwLog.i(TAG, "*Winner is null");
                }
            }
            MdwLog.i(TAG, "*************************************************************************************************************");

            // If a NullPointerException is thrown earlier in this block, the flag stays false and
            // _fireResult below still runs.
            _setReported(true);
            _setTsReported(System.currentTimeMillis());
            getMdw().getCompetitorMgr().showAwakens("At Reporting to user");
            /*** Step2. Write dump log */
            getMdw().getCompetitorMgr().writeDumpLog();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            MdwLog.e(TAG, "Exception caught : " + ex.getMessage());
        }

        // Step3. Use thread only to send result
        _fireResult();
        return true;
    }

    /* Report Thread */
    private void _fireResult() {
        // The handle is captured now because run() may null mThreadHandle before the new thread
        // reads it.
        final ThreadHandle reportHandle = mThreadHandle;
        new Thread("ResultMgr::reportResult") {
            public void run() {
                Map<String, Competitor> awakens = getMdw().getCompetitorMgr().getSnapshotForAwakens(TAG);
                if (awakens == null) {
                    MdwLog.w(TAG, "Failed to get competitors's snapshot");
                }

                long nTsCurrent = System.currentTimeMillis();
                ThreadHandle threadHandle = reportHandle;
                // Both values are measured at send time. For example, a start at T, a catch at
                // T+120, and a send at T+950 give took 950 and delayed 830. A null handle gives 0
                // for both.
                int nTookTime = (threadHandle != null) ? (int)(nTsCurrent - threadHandle.getTsThStarted()) : 0;
                int nDelayed = (threadHandle != null) ? (int)(nTsCurrent - threadHandle.getTsThScoreCaught()) : 0;
                // The final-result fields are read when this thread runs, not when report()
                // returned.
                MdwResult mdwResult = new MdwResult.Builder(mFinalResult)
                        .setReason(mFinalResultReason)
                        .setDescription(mFinalResultDesc)
                        .setTsReported(nTsCurrent)
                        .setTookTime(nTookTime)
                        .setWinner(getWinner())
                        .setDelayedTime(nDelayed)
                        .build();
                if (getMdw().reportResult(mdwResult) == false) {
                    MdwLog.e(TAG, "Failed to report result to user");
                }
                _writeResultToFile(mdwResult, awakens);
            }
        }.start();
    }

    /**
     * Writes only when the debug folder is enabled. It returns false only for that case or a
     * failed mkdir, and true even after an IOException.
     */
    private boolean _writeResultToFile(MdwResult mdwResult, Map<String, Competitor> awakens) {
        if (getMdw().getConfig().getDbgFolderEnabled() == false) {
            return false;
        }

        String strFileName = "Result_" + getMdw().getConfig().getDbgSessionStartTIme() + ".txt";
        File resultFile = null;
        FileOutputStream fos = null;
        OutputStreamWriter ow = null;
        try {
            File path = new File("/sdcard/Mdw/Dbg/Result"); // default folder name
            if (!path.exists()) {
                // mkdir creates only the last folder, so it fails if the parent folders are
                // missing.
                boolean bSuccess = path.mkdir();
                if (bSuccess == false) {
                    MdwLog.e(TAG, "Failed to make result folder");
                    return bSuccess;
                }
            }

            // One file per debug session. FileOutputStream truncates it, so a later round in the
            // same session overwrites the earlier result.
            resultFile = new File("/sdcard/Mdw/Dbg/Result/"+ strFileName);
            fos = new FileOutputStream(resultFile);

            ow =  new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            ow.write(mdwResult.toString(mMyCompetitor, awakens));
            ow.flush();
        } catch (IOException ex) {
            MdwLog.e(TAG, ex.getMessage());
        }finally {
            // Closing the writer also closes the underlying FileOutputStream.
            if (ow != null) {
                try {
                    ow.close();
                } catch (IOException ex) {
                    MdwLog.e(TAG, ex.getMessage());
                }
            }
        }

        return true;
    }

    // **********************************
    //  Action
    // **********************************
    protected boolean   resolveWinner() {
        // Returns false when the awaken snapshot is null or when the extreme for the chosen score
        // type is missing. Otherwise it always sets results on my competitor and the winner and
        // calls _setWinner.
        long nTsCurrent = System.currentTimeMillis();
        Competitor mine = getMyCompetitor();
        Map<String, Competitor> resolvingMap = getMdw().getCompetitorMgr().getSnapshotForAwakens(TAG + "::resolveWinner");
        if (resolvingMap == null) {
            MdwLog.e(TAG, "Null Competitor map");
            return false;
        }

        // Step1. check types first and sort them with in type.
        DefScoreType lastType = DefScoreType.SpeechPower;
        // Speech power is used unless some competitor lacks speech power but has SNR.
        DefScoreType matchedType = findScoreTypeToCompete(resolvingMap);
        MdwDebugLog.d(TAG, "**1.0. Find Score type to compete is [" + matchedType + "]");

        // The sort also rewrites each competitor's score fields. It leaves out Thanos devices and
        // collapses equal keys, so a size mismatch falls back to the unsorted snapshot.
        Map<String, Competitor> sortedMap = sortMapToFindWinner(resolvingMap, matchedType);
        if (sortedMap != null) {
            if (resolvingMap !=  null && sortedMap.size() != resolvingMap.size()) {
                MdwLog.e(TAG, "1.x. Failed to sort with size compare " + sortedMap.size() + " vs " + resolvingMap.size() + ". Use original");
                sortedMap = null;
            }
        }

        if (sortedMap != null) {
            MdwLog.e(TAG, "**1.1. competitors ready");
            resolvingMap = sortedMap;
        }

        // Step2. Draft. No1. Is it Thanos
        Competitor highestThanos = findHighestThanos(resolvingMap, matchedType);
        if (highestThanos != null) {
            MdwDebugLog.d(TAG, "**2-*. highestThanos is [" + highestThanos.getSignature() + "] with score : " + highestThanos.getScore() + " and will be winner");
            MdwDebugLog.d(TAG, "**2-*. highestThanos is [" + highestThanos.getSignature() + "] snr [" + highestThanos.getSnr() + "], " + "speechPower [" + highestThanos.getSpeechPower() + "]");
            highestThanos.setResult(DefResult.Type.WonForced);
            highestThanos.setResultReason("ImThanos");
            highestThanos.setResultDesc("I am Thanos.");

            // Is it me? or Others
            if (highestThanos.checkSameDevice(mine) == false) {
                mine.setResult(DefResult.Type.LostForced);
                mine.setResultReason("ThanosKilledMe");
                mine.setResultDesc("Thanos who has guantlet killed me.");
            } else {
                MdwLog.w(TAG, "**2-*. highestThanos is Me!. I am Thanos");
            }

            _setWinner(highestThanos);
            return true;
        }

        // Step3. Draft. No2. Find each highest. The one for the matched type can't be null. Else report error
        Competitor highestSnrWorker =       findHighestSnr(resolvingMap);
        if (highestSnrWorker != null) {
            MdwDebugLog.d(TAG, "**3-1. highestSnrer is [" + highestSnrWorker.getSignature() + "] with snr : " + highestSnrWorker.getSnr());
        }

        Competitor highestSpeechPowerer =   findHighestSpeechPowerer(resolvingMap);
        if (highestSpeechPowerer != null) {
            MdwDebugLog.d(TAG, "**3-2. highestSpeechPowerer is [" + highestSpeechPowerer.getSignature() + "] with speechPower : " + highestSpeechPowerer.getSpeechPower());
        }

        // - To make winner, need those a component but it can't be null
        if ((matchedType == DefScoreType.SpeechPower && highestSpeechPowerer == null)) {
            MdwLog.e(TAG, "**3-x. Can't find highest speechPowerer");
            return false;
        } else if ((matchedType == DefScoreType.Snr && highestSnrWorker == null)) {
            MdwLog.e(TAG, "**3-x. Can't find highest snrer");
            return false;
        }

        // - It can be different winner. It can happen
        if (highestSpeechPowerer != null && highestSnrWorker != null) {
            if (highestSnrWorker.checkSameDevice(highestSpeechPowerer) == false) {
                MdwDebugLog.w(TAG, "**3-x. Result for SpeechPower and Snr will be different!!!");
            }
        }


        // Step4. Draft. No2. Find nearest one.
        /** RULE1, Start from the highest and look for others within the score range
         *  1. SpeechPower: +-1, Snr: +-10%
         *  2. Device type decides between different devices.
         */
        double  nScoreLineLow =     (matchedType == DefScoreType.SpeechPower) ? (highestSpeechPowerer.getSpeechPower() - 1.0)                        : (highestSnrWorker.getSnr() - (highestSnrWorker.getSnr() *  0.1));
        // The window is exclusive: speech power ±1.0, SNR ±10%. For example, a highest speech
        // power of 40 gives (39, 41), and a highest SNR of 20 gives (18, 22).
        double  nScoreLineHigh =    (matchedType == DefScoreType.SpeechPower) ? (highestSpeechPowerer.getSpeechPower() + 1.0)                        : (highestSnrWorker.getSnr() + (highestSnrWorker.getSnr() *  0.1));
        // The draft winner is the highest of the matched type, so a non-null seed is known before
        // the loop.
        Competitor winner =         (matchedType == DefScoreType.SpeechPower) ? highestSpeechPowerer                                                  : highestSnrWorker;

        // Only those awaken within the last 5 minutes with a valid measured score compete
        for (Map.Entry<String, Competitor> entry : resolvingMap.entrySet()) {
            Competitor competitor = entry.getValue();
            if (competitor == null) {
                continue;
            }
            // Competitors with no awaken time or older than five minutes are ignored, the same
            // filter used by the find methods.
            if (competitor.getTsDspAwaken() == 0 || competitor.getTsDspAwaken() < (nTsCurrent - DefTime.TimeUnitInFiveMinutes)) {
                continue;
            }
            if (competitor.hasMeasuredValidScore(matchedType) == false) {
                continue;
            }

            if (competitor.asThanos(DefThanos.Mode.Any) == true) {
                // It should not be happen. we have checked already
                MdwLog.e(TAG, "there shouldn't be thanos compare in this step. Check ur logic");
            }

            if (winner == null) {
                winner = competitor;
                continue;
            }

            // Compares getScore, which sortMapToFindWinner set to the measured score of scoreType.
            // Competitors outside the window never replace the winner.
            if  (nScoreLineLow < competitor.getScore() && competitor.getScore() < nScoreLineHigh) {
                /*** RULE2,0. Within the score range */
                if (winner.getDeviceType() == competitor.getDeviceType()) { // same device
                    /*** RULE2,1. greater is better. overwrite a winner as competitor is */
                    /*** RULE2,2. same value, the earlier awaken wins */
                    if (competitor.getScore() > winner.getScore() ||
                        (competitor.getScore() == winner.getScore() && competitor.getTsDspAwaken() < winner.getTsDspAwaken())) {
                        // Same type: a higher score wins, and on equal scores the earlier awaken
                        // wins. For example, 40.5 replaces 40.0.
                        winner = competitor;
                        continue;
                    }
                } else {
                    /*** Rule2,3. Different device types, decided by device type level */
                    if ((DefDevice.Type.LevelEnd.getInt() - winner.getDeviceType().getInt()) < competitor.getDeviceType().getInt()) {
                        // With LevelEnd as L, winner type w, and competitor type c (all getInt),
                        // the competitor wins when c + w > L, not by direct comparison.
                        winner = competitor;
                        continue;
                    }
                }
            }
        }

        // An error exit is kept here even though the seed above was checked non-null.
        if (winner == null) {
            MdwLog.e(TAG, "**3.x. resolveWinner::winner is Null before assasignating");
            return false;
        } else {
            // Counts competitors in the map that have no score. Any such device makes the win
            // forced rather than perfect.
            int nFakeWinnerCnt = 0;
            MdwLog.d(TAG, "**3.3. Draft winner is [" + winner.getSignature() + "].");
            MdwLog.d(TAG, "**3.4. My Result is [" + mine.getResult() + "].");

            // A valid, alive sniper whose target type matches the draft winner can take the win.
            Competitor killer = snipingOnFindWinner(resolvingMap, winner);
            if (killer != null) {
                MdwLog.d(TAG, "**4.0. [Sniper] Victim [" + winner.getSignature() + "] has been Killed In Action from [" + killer.getSignature() + "]");
                killer.setResult(DefResult.Type.WonBySniping);
                killer.setResultReason("ImSniper");
                killer.setResultDesc("I am sniper agent. Target has been eliminated.");
                winner.setResult(DefResult.Type.LostSniped);
                winner.setResultReason("SniperKilledMe");
                winner.setResultDesc("Killed In Action from Sniper.");
                if (winner.checkSameDevice(mine) == true) {
                    mine.setResult(DefResult.Type.LostSniped);
                    mine.setResultReason("SniperKilledMe");
                    mine.setResultDesc("Killed In Action from Sniper.");
                }

                _setWinner(killer);
            } else {
                MdwLog.d(TAG, "**4.0. As Draft");
                // Report almost success result
                DefResult.Type winnerResultType = DefResult.Type.Won;
                String winnerResultReason = "";
                String winnerResultDesc = "";
                // A map of one means no other device joined during the guard time.
                if (resolvingMap.size() == 1) { // alone
                    winnerResultType = DefResult.Type.WonStandAlone;
                    winnerResultReason = "ImAlone";
                    winnerResultDesc = "No one detected in guard time.";
                } else {
                    for (Map.Entry<String, Competitor> entry : resolvingMap.entrySet()) {
                        Competitor competitor = entry.getValue();
                        if (competitor == null) {
                            continue;
                        }

                        if (competitor.hasScore() == true) {
                            continue;
                        }
                        nFakeWinnerCnt++;
                    }
                    if (nFakeWinnerCnt > 0) { // There are device which can't be measured.
                        winnerResultType = DefResult.Type.WonForced;
                        winnerResultReason = "ForcedWon";
                        winnerResultDesc = "ForcedWon!!, [" + Integer.toString(nFakeWinnerCnt) + "/" + Integer.toString(resolvingMap.size()) + "] items having no score";
                    } else {
                        winnerResultReason = "ImWinnerAfterCompete";
                        winnerResultDesc = "Perfect!!";
                    }
                }
                winner.setResult(winnerResultType);
                winner.setResultReason(winnerResultReason);
                winner.setResultDesc(winnerResultDesc);
                // My result either mirrors the winner's or is a plain loss.
                if (winner.checkSameDevice(mine) == false) {
                    mine.setResult(DefResult.Type.Lost);
                    mine.setResultReason("Defeated");
                    mine.setResultDesc("Some one else higer.");
                } else {
                    mine.setResult(winnerResultType);
                    mine.setResultReason(winnerResultReason);
                    mine.setResultDesc(winnerResultDesc);
                }
                _setWinner(winner);
            }
        }

        return true;
    }

    /**
     * Returns SpeechPower for a null or empty map. Otherwise it switches to Snr at the first
     * competitor that has no speech power but has SNR. For example, A with both values and B with
     * SNR only gives Snr.
     */
    protected DefScoreType findScoreTypeToCompete(Map<String, Competitor> competitorMap) {
        DefScoreType matchedType = DefScoreType.SpeechPower;
        if (competitorMap == null) {
            return matchedType;
        }
        if (competitorMap.size() == 0) {
            return matchedType;
        }

        for (Map.Entry<String, Competitor> entry : competitorMap.entrySet()) {
            Competitor competitor = entry.getValue();
            if (competitor == null) {
                continue;
            }
            if (competitor.hasSpeechPower() == true) {
                continue;
            }

            if (competitor.hasSnr() == true) {
                matchedType = DefScoreType.Snr;
                break;
            }
        }
        return matchedType;
    }
    /**
     * Returns null for a null map or fewer than two entries. The result is keyed by disguised
     * device id.
     */
    protected Map<String, Competitor>   sortMapToFindWinner(Map<String, Competitor> awakens, DefScoreType scoreType) {
        if (awakens == null) {
            return null;
        }
        if (awakens.size() < 2) {
            MdwDebugLog.d(TAG, "Nothing to sort");
            return null;
        }

        TreeMap<Double, Competitor> treeMap = new TreeMap<>();
        for (Map.Entry<String, Competitor> entry : awakens.entrySet()) {
            Competitor competitor = entry.getValue();
            if (competitor == null) {
                continue;
            }
            if (competitor.asThanos(DefThanos.Mode.Any) == true) {
                continue;
            }

            // An invalid wakeup is forced to the predefined floor values so it ranks lowest.
            if (competitor.isInvalidWakeUp() == true) {
                /* Invalid wakeup gets the lowest score */
                competitor.setScoreType(DefScoreType.SpeechPower);
                competitor.setSnr(DefCompete.SNR_INVALID_WAKEUP);
                competitor.setSpeechPower(DefCompete.SPEECHPOWER_INVALID_WAKEUP);
            }
            // Speech power overwrites the score first. The measured score of the requested type
            // then replaces it when different.
            if (competitor.hasSpeechPower() == true) {
                competitor.setScoreType(DefScoreType.SpeechPower);
                competitor.setScore(competitor.getSpeechPower());
            }

            double  nNewScore = competitor.getMeasuredScore(scoreType);
            double  nOldScore = competitor.getScore();
            // Double.compare distinguishes 0.0 from -0.0 and treats NaN as equal to itself, so
            // only a real change is logged.
            if (Double.compare(nOldScore, nNewScore) != 0) {
                competitor.setScore(nNewScore);
                competitor.setScoreType(scoreType);
                MdwLog.w(TAG, "[" + competitor.getSignature() + "]'s score is replaced from [" + nOldScore + "] to [" + nNewScore + "] as [" + scoreType + "]");
            }

            // Key = type * 10000 + score + snr + speechPower. For example, type 2 with score 40,
            // snr 15, and speech power 40 gives 20095. Equal keys overwrite each other in the
            // TreeMap.
            double  typeKey = (competitor.getDeviceType().getInt() * 10000);
            treeMap.put(
                typeKey + competitor.getScore() + competitor.getSnr() + competitor.getSpeechPower(),
                competitor
            );
        }

        Map<String, Competitor> sortedMap = Collections.synchronizedMap(new ConcurrentHashMap<String, Competitor>());
        NavigableSet<Double> keys = treeMap.descendingKeySet();
        // Entries are put in descending key order, but ConcurrentHashMap iteration does not follow
        // insertion order.
        for(Double key : keys) {
            Competitor competitor = treeMap.get(key);
            sortedMap.put(competitor.getDeviceDisguisedId(), competitor);
        }

        return sortedMap;
    }
    /**
     * Picks the strongest recent Thanos by compareTo. On a tie, the higher speech power or SNR
     * wins, depending on scoreType.
     */
    protected Competitor findHighestThanos(Map<String, Competitor> awakens, DefScoreType scoreType) {
        if (awakens == null) {
            return null;
        }

        Competitor thanos = null;
        long    nTsNow = System.currentTimeMillis();
        for (Map.Entry<String, Competitor> entry : awakens.entrySet()) {
            Competitor competitor = entry.getValue();
            if (competitor == null) {
                continue;
            }
            if (competitor.getTsDspAwaken() == 0 || competitor.getTsDspAwaken() < (nTsNow - DefTime.TimeUnitInFiveMinutes)) {
                continue;
            }
            if (competitor.asThanos(DefThanos.Mode.Any) == false) {
                continue;
            }

            if (thanos == null || competitor.compareTo(thanos) > 0 || (competitor.compareTo(thanos) == 0 &&
            ((scoreType == DefScoreType.SpeechPower) ? (competitor.getSpeechPower() > thanos.getSpeechPower()) : (competitor.getSnr() > thanos.getSnr())))) {
                thanos = competitor;
            }
        }
        return thanos;
    }

    /**
     * Considers only recent competitors with a valid SNR whose result does not simplify to Lost.
     * On equal SNR, the earlier awaken wins.
     */
    protected Competitor findHighestSnr(Map<String, Competitor> awakens)
    {
        if (awakens == null) {
            return null;
        }

        Competitor highestSnrer = null;
        long    nTsNow = System.currentTimeMillis();
        for (Map.Entry<String, Competitor> entry : awakens.entrySet()) {
            Competitor competitor = entry.getValue();
            if (competitor == null) {
                continue;
            }
            if (competitor.getTsDspAwaken() == 0 || competitor.getTsDspAwaken() < (nTsNow - DefTime.TimeUnitInFiveMinutes)) {
                continue;
            }
            if (competitor.hasValidSnr() == false) {
                continue;
            }
            if (competitor.getResult().getSimplified() == DefResult.Type.Lost) {
                continue;
            }

            if (highestSnrer == null || (Float.compare(competitor.getSnr(), highestSnrer.getSnr()) > 0)
            || (Float.compare(competitor.getSnr(), highestSnrer.getSnr()) == 0 && competitor.getTsDspAwaken() < highestSnrer.getTsDspAwaken())) {
                highestSnrer = competitor;
            }
        }

        return highestSnrer;
    }

    /**
     * Same selection as findHighestSnr, but on speech power.
     */
    protected Competitor findHighestSpeechPowerer(Map<String, Competitor> awakens) {
        if (awakens == null) {
            return null;
        }
        Competitor   highestSpeechPowerer = null;

        long    nTsNow = System.currentTimeMillis();
        for (Map.Entry<String, Competitor> entry : awakens.entrySet()) {
            Competitor competitor = entry.getValue();
            if (competitor == null) {
                continue;
            }
            if (competitor.getTsDspAwaken() == 0 || competitor.getTsDspAwaken() < (nTsNow - DefTime.TimeUnitInFiveMinutes)) {
                continue;
            }
            if (competitor.hasValidSpeechPower() == false) {
                continue;
            }
            if (competitor.getResult().getSimplified() == DefResult.Type.Lost) {
                continue;
            }

            if (highestSpeechPowerer == null || (Float.compare(competitor.getSpeechPower(), highestSpeechPowerer.getSpeechPower()) > 0)
             || (Float.compare(competitor.getSpeechPower(), highestSpeechPowerer.getSpeechPower()) == 0 && competitor.getTsDspAwaken() < highestSpeechPowerer.getTsDspAwaken())) {
                highestSpeechPowerer = competitor;
            }
        }

        return highestSpeechPowerer;
    }

    // A sniper agent takes the win from the target device type
    private Competitor snipingOnFindWinner(Map<String, Competitor> competitors, Competitor target) {
        // Runs only when the sniper item exists, is valid, and is alive; otherwise it returns
        // null.
        SniperItem sniper = getMdw().getSniperItem();
        if (sniper != null && sniper.checkValidity() == true && sniper.getSniperAlive() == true) {
            MdwLog.i(TAG, "[Sniper] Valid Sniper is Defined");

            MdwDebugLog.i(TAG, "[Sniper] SniperAlive : " + sniper.getSniperAlive());
            MdwDebugLog.i(TAG, "[Sniper] SniperAgent : " + sniper.getSniperAgent());
            MdwDebugLog.i(TAG, "[Sniper] SniperTarget : " + sniper.getSniperTarget());
            MdwDebugLog.i(TAG, "[Sniper] SniperAgentActivatingScore : " + sniper.getSniperAgentActivatingScore());
            MdwDebugLog.i(TAG, "[Sniper] TsSniperSelected : " + sniper.getTsSniperSelected());

            DefDevice.Type sniperTarget = sniper.getSniperTarget();
            if (target.getDeviceType() != sniperTarget) {
                MdwLog.i(TAG, "[Sniper] Winner is not target");
                MdwDebugLog.i(TAG, "[Sniper] Winner [" + target.getDeviceType() + "] vs [" + sniperTarget + "], ordered");
                return null;
            }

            Competitor assai = null;
            for (Map.Entry<String, Competitor> entry : competitors.entrySet()) {
                Competitor competitor = entry.getValue();
                if (competitor == null) {
                    continue;
                }
                if (competitor.hasValidScore() == false) {
                    continue;
                }

                if (competitor.getDeviceType() != sniper.getSniperAgent()) {
                    continue;
                }

                // The strictly greater comparison keeps the first agent seen on equal scores.
                if (assai == null || (assai.getScore() < competitor.getScore())) {
                    assai = competitor;
                }
            }
            if (assai == null) {
                MdwLog.w(TAG, "[Sniper] No killer on awaken");
                return null;
            }
            // The best agent must reach the activating score to take the win.
            if (assai.getScore() < sniper.getSniperAgentActivatingScore()) {
                MdwLog.w(TAG, "[Sniper] Killer felt asleep");
                return null;
            }

            MdwDebugLog.w(TAG, "[Sniper] killer : " + assai.getSignature());
            MdwLog.w(TAG, "[Sniper] Target [" + target.getSignature() + "] bas been Eliminated from [" + assai.getSignature() + "]");
            // These branches only log my role in the outcome; the result is set by the caller.
            Competitor mine = getMyCompetitor();
            if (assai.checkSameDevice(mine) == true) {
                MdwDebugLog.d(TAG, "[Sniper] Target [" + target.getSignature() + "] is Eliminated from me [" + mine.getSignature() + "]");
            } else if (target.checkSameDevice(getMyCompetitor()) == true) {
                MdwDebugLog.w(TAG, "[Sniper] I [" + mine.getSignature() + "] am Killed In Action from [" + assai.getSignature() + "]");
            } else {
                MdwDebugLog.w(TAG, "[Sniper] I [" + mine.getSignature() + "] don't know anything for the mission.");
            }

            return assai;
        } else {
            return null;
        }
    }
}
