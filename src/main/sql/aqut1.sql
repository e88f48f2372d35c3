-- Database aqut1 for the Tag servlets; safe to load again (keeps existing rows).
CREATE DATABASE IF NOT EXISTS aqut1;
USE aqut1;

CREATE TABLE IF NOT EXISTS userip (
	UserIp VARCHAR(64) NOT NULL PRIMARY KEY,
	UserName VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS viewpermission (
	username VARCHAR(64) NOT NULL PRIMARY KEY,
	permission INT NOT NULL
);

CREATE TABLE IF NOT EXISTS friendreq (
	sender VARCHAR(64) NOT NULL,
	receiver VARCHAR(64) NOT NULL,
	reqstatus INT NOT NULL,
	PRIMARY KEY (sender, receiver)
);

CREATE TABLE IF NOT EXISTS tag (
	tagid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	username VARCHAR(64) NOT NULL,
	website VARCHAR(255) NOT NULL,
	tkey VARCHAR(255),
	tleft INT,
	ttop INT,
	twidth INT,
	theight INT,
	tcolor VARCHAR(32),
	tpermission INT NOT NULL
);

-- The servlets log in over TCP as root with the password written in them; root keeps its socket login.
ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('<db-password>');
