/*
 * Counts finished games by mode and daily giveaways taken; the constructor sets every counter to
 * zero, just as Java's defaults would.
 */
package com.seltaren.officespin.model;

public class GameHistoryModel {
	public GameHistoryModel() {
		multiplayerGamesFinished = 0;
		multiplayerGamesFinishedWithInternetConnection = 0;
		practiceGamesFinished = 0;
		dailyChallengesFinished = 0;
		dailyGiveawayTaken = 0;
	}
	
	public int multiplayerGamesFinished;
	public int multiplayerGamesFinishedWithInternetConnection;
	public int practiceGamesFinished;
	public int dailyChallengesFinished;
	public int dailyGiveawayTaken;
}
