/*
 * Report data grouped into three nested holder types: Score serves both stats and master, while
 * Answer and Accuracy have their own types. Each holder pairs summary strings with an int array of
 * daily values, and none of the classes has setters.
 */
package cn.talnono.domain;

/** 成绩报告（近30天），字段名与接口返回的字段一致；各数组为每天的值 */
public class Report {
    private Score stats;
    private Score master;
    private Answer answer;
    private Accuracy accuracy;

    public Score getStats() {
        return stats;
    }

    public Score getMaster() {
        return master;
    }

    public Answer getAnswer() {
        return answer;
    }

    public Accuracy getAccuracy() {
        return accuracy;
    }

    /**
     * Used for both stats and master, so the same four strings and one array are read for each of
     * them.
     */
    public static class Score {
        private String score, avgscore, paiming, total;
        private int[] scoreArray;

        public String getScore() {
            return score;
        }

        public String getAvgscore() {
            return avgscore;
        }

        public String getPaiming() {
            return paiming;
        }

        public String getTotal() {
            return total;
        }

        /**
         * Returns the stored array itself, so changes a caller makes to it are seen by later
         * reads.
         */
        public int[] getScoreArray() {
            return scoreArray;
        }
    }

    /**
     * Unlike Score and Accuracy, Answer has no total field.
     */
    public static class Answer {
        private String answertimes, avgtimes, paiming;
        private int[] timesArray;

        public String getAnswertimes() {
            return answertimes;
        }

        public String getAvgtimes() {
            return avgtimes;
        }

        public String getPaiming() {
            return paiming;
        }

        public int[] getTimesArray() {
            return timesArray;
        }
    }

    public static class Accuracy {
        private String accuracy, avgaccuracy, paiming, total;
        private int[] arruracyArray;

        public String getAccuracy() {
            return accuracy;
        }

        public String getAvgaccuracy() {
            return avgaccuracy;
        }

        public String getPaiming() {
            return paiming;
        }

        public String getTotal() {
            return total;
        }

        public int[] getArruracyArray() {
            return arruracyArray;
        }
    }
}
