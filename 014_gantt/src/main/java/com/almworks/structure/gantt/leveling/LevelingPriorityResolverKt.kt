package com.almworks.structure.gantt.leveling
