// Stand-in for GameAnalytics' enum (com.gameanalytics.sdk.GAProgressionStatus): the values the app uses.
package com.gameanalytics.sdk;

public enum GAProgressionStatus {
    Undefined, Start, Complete, Fail
}
