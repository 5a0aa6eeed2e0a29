#!/usr/bin/env bash
# Stand-in for the hosted Parse backend the app's Parse SDK saves UserRating objects to:
# parse-server (npm, pinned in package.json) on http://localhost:1337/parse/, kept in a local PostgreSQL
# database (DATABASE_URI, default postgres://parse:parse@localhost:5432/parse, which must exist).
# The app id and client key are those of CommonFiles/Build.properties.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --no-audit --no-fund
exec node_modules/.bin/parse-server --appId cyvara-local --clientKey cyvara-client-key \
	--masterKey cyvara-master-key --allowClientClassCreation true --port "${PORT:-1337}" --mountPath /parse \
	--databaseURI "${DATABASE_URI:-postgres://parse:parse@localhost:5432/parse}"
