package com.almworks.structure.gantt.resources
