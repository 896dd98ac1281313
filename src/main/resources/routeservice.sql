-- Tables that Stasher.main writes to, in the database routeservice. Safe to load twice.
CREATE TABLE IF NOT EXISTS "CompleteRoute" (
    "Id" text PRIMARY KEY,
    "RouteName" text,
    "RouteCategory" text,
    "RouteColor" text,
    "MissionId" text,
    "MissionAcId" text,
    "DepartureTimeUtc" timestamptz,
    "CreationTimeUtc" timestamptz,
    "LastModifiedTimeUtc" timestamptz,
    "CreatorSquadronId" text,
    "CreatorUserId" text,
    "LastModifiedUserId" text,
    "Remarks" text
);

CREATE TABLE IF NOT EXISTS "Airfield" (
    "Id" integer PRIMARY KEY,
    "FixDataId" integer,
    "AirfieldId" integer,
    "AirfieldName" text,
    "ICAO" text
);

CREATE TABLE IF NOT EXISTS "Vehicle" (
    "Id" text PRIMARY KEY,
    "VehiclePlatform" text,
    "FpmVersion" text,
    "FpmId" integer,
    "CompleteRouteId" text REFERENCES "CompleteRoute" ("Id"),
    "LastModifiedTimeUtc" timestamptz,
    "PlatformId" text,
    "AircraftConfigurationUrn" text,
    "TotalWeightLbs" integer,
    "TotalDrag" integer,
    "TotalFuelLbs" integer,
    "SclId" text
);
