/*
 * Getters for dictionary file paths and learning or user-word sizes; flushSession passes one to
 * the engine's open call.
 */
package config;

public interface DictionaryConfig {
    int getUserwordSize();

    String getLearningFilePath();

    int getAiLearningSize();

    int getEpLearningSize();

    String getUserwordFilePath();

    int getLearning1Size();

    String getSyncFilePath();

    String getSystemDictionaryPath();

    int getLearning2Size();

    int getApLearningSize();
}
