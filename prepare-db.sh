#!/usr/bin/env bash
# Prepares the database that Stasher.main and the tests use: starts PostgreSQL where it is down,
# creates role nomsadmin and database routeservice, and loads the schema. Safe to run twice.
set -euo pipefail
cd "$(dirname "$0")"
if ! pg_isready -q -h 127.0.0.1 -p 5432; then
    pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start
fi
admin="psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U postgres -d postgres"
$admin -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'nomsadmin'" | grep -q 1 \
    || $admin -c "CREATE ROLE nomsadmin LOGIN PASSWORD 'password'"
$admin -tAc "SELECT 1 FROM pg_database WHERE datname = 'routeservice'" | grep -q 1 \
    || $admin -c "CREATE DATABASE routeservice OWNER nomsadmin"
PGOPTIONS="-c client_min_messages=warning" \
    psql -v ON_ERROR_STOP=1 -q -h 127.0.0.1 -U nomsadmin -d routeservice -f src/main/resources/routeservice.sql
