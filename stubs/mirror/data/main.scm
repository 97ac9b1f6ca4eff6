main script stand-in: the engine stand-in never reads it
