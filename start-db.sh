#!/bin/sh
# Installs MariaDB when missing, starts it and loads the aqut1 schema; safe to run twice.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
service mariadb status >/dev/null 2>&1 || service mariadb start
mariadb < src/main/sql/aqut1.sql
