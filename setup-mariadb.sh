#!/usr/bin/env bash
# Installs MariaDB from Debian's packages if missing, starts it and creates the database and user
# that the example and the tests use. Safe to run again.
set -e
if ! command -v mariadbd >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
	service mariadb start
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS wsclient;
	CREATE USER IF NOT EXISTS 'wsclient'@'localhost' IDENTIFIED BY 'wsclient';
	GRANT ALL ON wsclient.* TO 'wsclient'@'localhost';"
