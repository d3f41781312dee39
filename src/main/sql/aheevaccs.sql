-- Schema of the aheevaccs database: the tables the servlets of jalroRio.horaires use.
-- mariadb -uroot < src/main/sql/aheevaccs.sql

CREATE DATABASE IF NOT EXISTS aheevaccs;
USE aheevaccs;

-- the shift pool: loaded shifts, free (assigned 0) or assigned to an agent
CREATE TABLE IF NOT EXISTS wfm_tmp_schedule (
	dbid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	EARLIEST_START DATETIME NOT NULL,
	PBRK1_START DATETIME NULL,
	PBRK1_END DATETIME NULL,
	UBRK1_START DATETIME NULL,
	UBRK1_END DATETIME NULL,
	PBRK2_START DATETIME NULL,
	PBRK2_END DATETIME NULL,
	LATEST_STOP DATETIME NOT NULL,
	AGENT_GROUP_DBID INT NOT NULL,
	OUTSOURCER VARCHAR(255) NOT NULL,
	AGENT_DBID INT NULL,
	assigned INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS wfm_team_agents (
	agent_dbid INT NOT NULL,
	team_dbid INT NOT NULL,
	PRIMARY KEY (agent_dbid, team_dbid)
);

-- published shifts, one row a segment (WORK or BREAK/MEAL), status 1 absent, 2 quit
CREATE TABLE IF NOT EXISTS wfm_details (
	agent_dbid INT NOT NULL,
	team_dbid INT NULL,
	activity_type VARCHAR(20) NOT NULL,
	start_time DATETIME NOT NULL,
	end_time DATETIME NOT NULL,
	agent_group_dbid INT NOT NULL,
	details VARCHAR(255) NULL,
	status INT NOT NULL DEFAULT 0,
	PRIMARY KEY (agent_dbid, start_time)
);

-- published shifts, one row a quarter hour (TIME_CODE HHmm)
CREATE TABLE IF NOT EXISTS wfm_more_details (
	AGENT_DBID INT NOT NULL,
	AGENT_GROUP_DBID INT NOT NULL,
	TEAM_DBID INT NULL,
	ACTIVITY_TYPE VARCHAR(20) NOT NULL,
	EVENT_DATE DATE NOT NULL,
	TIME_CODE CHAR(4) NOT NULL
);
