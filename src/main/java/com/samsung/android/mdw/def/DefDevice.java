/*
 * Sets device identity rules: id length limits, the prefixes that mark alliance, wearable and
 * speaker ids, and operating system names. Type gives each device family a block of codes, from
 * Alliance at 10000 and Wearable at 10006 up to Mobile at 80000. It converts codes to exact kinds,
 * to families, and to and from a two-digit shortened form. State gives each onboarding stage its
 * own code.
 */
package com.samsung.android.mdw.def;

/**
 *  @brief Device 관련해서 (Id 등) 설정
 */
public class DefDevice {
    public static final int IdMaxLength                     = 32;
    public static final int ShortenIdMaxLength              = 18;
    public static final int ShortenIdLength                 = 7;
    public static final String DisguisedIdTerm              = "xxxx";
    public static final int DisguisedIdLength               = 35;

    public static final class Os {
        public static final String Tizen                    = "Tizen";
        public static final String Android                  = "Android";
        public static final String Unknown                  = "Unknown";
    }

    public static final class Alliance{
        public static final String TypeHearable             = "Ally@Hearable@@";
        /**
         * The three id prefixes are the same text as the notice and speaker values in
         * DefBle.Advertise.Msg.Value: & for alliance, % for wearable, @ for speaker.
         */
        public static final String DeviceIdPrefix           = "&";

        public Alliance() {

        }
    }

    public static final class Wearable {
        public static final String TypePit                  = "Wear@Pitt";
        public static final String TypeWatch                = "Wear@Watc";
        public static final String WebProxyIpAddress = "192.168.153.100";

        public static final String DeviceIdPrefix           = "%";

        public Wearable() {

        }
    }

    public static final class Speaker {
        public static final String DeviceIdPrefix           = "@";

        public Speaker() {

        }
    }

    /**
     * Family ranges are Alliance 10000 to 10005, Wearable 10006 to 19999, Speaker 20000s,
     * DigitalAppliances 40000s, Display 60000s and Mobile 80000s; codes outside them, such as
     * 30000 or LevelStart's 0, belong to no family.
     */
    public enum Type {
        LevelStart(0),

        Alliance(10000),
        AllianceHearable(Alliance.getInt()+1),
        AllianceEnd(Alliance.getInt()+5),

        Wearable(10006),
        WearableWatch(10007),
        WearableEnd(19999),

        Speaker(20000),
        AiSpeaker(20001),
        SpeakerEnd(29999),

        DigitalAppliances(40000),
        AirConditioner(40001),
        FamilyHub(40002),
        AirCleaner(40003),
        WashingMachine(40004),
        RobotVacumm(40005),
        Oven(40006),
        DigitalAppliancesEnd(49999),

        Display(60000),
        Tv(60001),
        RemoteControl(60002),
        SoundBar(60003),
        DisplayEnd(69999),

        Mobile(80000),
        Phone(80001),
        TabletOrPC(80002),
        MobileEnd(89999),

        Unknown(99999),
        LevelEnd(Unknown.getInt()+1);

        /**
         * Not final, so setInt can replace it; since each constant exists once, a change shows in
         * getInt, getShortenInt and getSimplifiedType everywhere that constant is used.
         */
        private int mInt;

        Type(int value) { mInt = value; }

        public int getInt(){
            return mInt;
        }
        /**
         * Keeps the ten-thousands digit and the last digit: Tv 60001 gives 6 * 10 + 1 = 61. Middle
         * digits are dropped, so WearableEnd 19999 gives 19.
         */
        public int getShortenInt(){
            return (mInt / 10000 * 10) + (mInt % 10);
        }
        public Type getSimplifiedType(){
            return getSimplifiedType(this.mInt);
        }
        public void setInt(int value) { mInt = value; }

        public static Type castFromInt(int value) {
            return getType(value);
        }

        /**
         * Reverses getShortenInt for two-digit inputs only: 61 becomes 6 * 10000 + 1 = 60001 and
         * then Tv. Outside 10 to 99, such as the 100 that LevelEnd shortens to, the result is
         * Unknown; 19 expands to 10009, which getType reports as Wearable.
         */
        public static Type extendedFromShortenInt(int value) {
            Type result = Type.Unknown;
            result.getInt();
            if(value > 9 && value < 100) {
                result = getType(((value / 10) * 10000) + (value % 10));
            }
            return result;
        }

        /**
         * Exact cases cover the specific kinds and Unknown; every other code, including family
         * bases and End markers, falls to the default and is sorted by range, so 10006 gives
         * Wearable and 40000 gives DigitalAppliances.
         */
        public static Type getType(int value){
            Type result;
            switch(value){
                // Alliance //////////////////
                case 10001:
                    result = AllianceHearable;
                    break;

               // Wearable //////////////////
                case 10007:
                    result = WearableWatch;
                    break;

                // Speaker //////////////////
                case 20001:
                    result = AiSpeaker;
                    break;

                // Digital Appliance ////////
                case 40001:
                    result = AirConditioner;
                    break;

                case 40002:
                    result = FamilyHub;
                    break;

                case 40003:
                    result = AirCleaner;
                    break;

                case 40004:
                    result = WashingMachine;
                    break;

                case 40005:
                    result = RobotVacumm;
                    break;

                case 40006:
                    result = Oven;
                    break;

               // Mobile //////////////////
                case 80001:
                    result = Phone;
                    break;

                case 80002:
                    result = TabletOrPC;
                    break;

               // Display ////////////
                case 60001:
                    result = Tv;
                    break;

                case 60002:
                    result = RemoteControl;
                    break;

                case 60003:
                    result = SoundBar;
                    break;

                // unknown
                case 99999:
                    result = Unknown;
                    break;

                default:
                    // These ranges match getSimplifiedType, so getType and getSimplifiedType agree
                    // on every code the switch does not list.
                    if(value >= 10000 && value <= 10005)
                        result = Alliance;
                    else if(value >= 10006 && value <= 19999)
                        result = Wearable;
                    else if(value >= 20000 && value <= 29999)
                        result = Speaker;
                    else if(value >= 40000 && value <= 49999)
                        result = DigitalAppliances;
                    else if(value >= 60000 && value <= 69999)
                        result = Display;
                    else if(value >= 80000 && value <= 89999)
                        result = Mobile;
                    else
                        result = Unknown;
                    break;
            }

            return result;
        }

        /**
         * Applies only the family ranges, so specific kinds collapse to their family: Tv 60001
         * gives Display and AllianceHearable 10001 gives Alliance.
         */
        public static Type getSimplifiedType(int value){
            Type result;
            if(value >= 10000 && value <= 10005)
                result = Alliance;
            else if(value >= 10006 && value <= 19999)
                result = Wearable;
            else if(value >= 20000 && value <= 29999)
                result = Speaker;
            else if(value >= 40000 && value <= 49999)
                result = DigitalAppliances;
            else if(value >= 60000 && value <= 69999)
                result = Display;
            else if(value >= 80000 && value <= 89999)
                result = Mobile;
            else
                result = Unknown;

            return result;
        }
    }

    public enum State {
        Unknown(-100),
        Idle(0),
        Onboarding(Idle.getInt()+100),
        TypeEnd(1000);

        final private int mInt;

        State(int value){
            mInt = value;
        }

        public int getInt(){
            return mInt;
        }

        /**
         * Only 0 and 100 map back; TypeEnd's 1000 and any other code give Unknown.
         */
        public static State getType(int value){
            State result = Unknown;
            if(value == 0) {
                result = Idle;
            }
            else if(value == 100) {
                result = Onboarding;
            }
            return result;
        }
    }

    public DefDevice() {
    }
}
